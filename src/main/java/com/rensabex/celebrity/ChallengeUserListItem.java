/*
 * Holds one challengeable user parsed from the server reply: the "uc" user code, the "una" display
 * name and the "ph" photo value, none of which can change after construction.
 */
package com.rensabex.celebrity;

class ChallengeUserListItem {

    private String userCode;
    private String name;
    private String photo;

    public ChallengeUserListItem(String userCodeNew, String nameNew, String photoNew) {
        userCode = userCodeNew;
        name = nameNew;
        photo = photoNew;
    }

    public String getUserCode() {
        return userCode;
    }
    public String getName() {
        return name;
    }
    public String getPhoto() {
        return photo;
    }
}
