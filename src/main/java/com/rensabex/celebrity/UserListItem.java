/*
 * Holds one user row of the friend lists; all values are given at construction, and only the
 * status can change afterwards.
 */
package com.rensabex.celebrity;

/**
 * One user row of the friend and find-friend lists. Status is the friendship state:
 * "-2" self, "-1" not a friend, "0" requested, "1" friend.
 */
class UserListItem {

    /**
     * Unlike FriendRequestListItem, the status comes from the caller, so a row can start in any of
     * the states listed above the class.
     */
    private String userCode, userName, name, photo, status;

    public UserListItem(String userCode, String userName, String name, String photo, String status) {
        this.userCode = userCode;
        this.userName = userName;
        this.name = name;
        this.photo = photo;
        this.status = status;
    }

    public String getUserCode() {
        return userCode;
    }

    public String getUserName() {
        return userName;
    }

    public String getName() {
        return name;
    }

    public String getPhoto() {
        return photo;
    }

    public String getStatus() {
        return status;
    }

    /**
     * The only mutator, which lets a row's friendship state change in place without building a new
     * item.
     */
    public void setStatus(String status) {
        this.status = status;
    }

}
