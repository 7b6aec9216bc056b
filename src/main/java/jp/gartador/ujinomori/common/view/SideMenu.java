package jp.gartador.ujinomori.common.view;

/**
 * The menus that the header's buttons stand for: the left one on position 0, the right one on
 * position 1 of the title bar.
 */
public class SideMenu {
    private final TitleBar titleBar;

    public SideMenu(TitleBar titleBar) {
        this.titleBar = titleBar;
    }

    public void setLeftMenuType(int type) {
        // Position 0 is the left button and position 1 the right, as TitleBar numbers them.
        titleBar.setButtonType(type, 0);
    }

    public void setLeftMenuImage(int image) {
        titleBar.setButtonImage(image, 0);
    }

    public void setRightMenuType(int type) {
        titleBar.setButtonType(type, 1);
    }

    public void setRightMenuImage(int image) {
        titleBar.setButtonImage(image, 1);
    }
}
