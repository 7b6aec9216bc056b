/*
 * Turns the members array of a card answer into a list of Member names.
 */
package jp.gartador.ujinomori.model;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The members signed in for the user.
 */
public class MemberInfo {

    public static class Member {
        private final String name;

        public Member(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Public and mutable so a sign-in can add a member without waiting for a new card answer.
     */
    public final List<Member> members = new ArrayList<>();

    public MemberInfo(JSONArray json) throws JSONException {
        for (int i = 0; i < json.length(); i++) {
            // Each entry must be an object with a name string, or the constructor throws.
            members.add(new Member(json.getJSONObject(i).getString("name")));
        }
    }
}
