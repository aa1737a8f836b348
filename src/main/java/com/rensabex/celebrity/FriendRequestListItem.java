/*
 * Holds one incoming friend request row with user code, user name, name and photo; the status is
 * the only value that changes after construction.
 */
package com.rensabex.celebrity;

/**
 * One incoming friend request. Status starts "0" (open) and becomes "1" once accepted or
 * rejected.
 */
class FriendRequestListItem {

    /**
     * The constructor never takes a status, so every new request starts at "0" and only setStatus
     * moves it on.
     */
    private String userCode, userName, name, photo, status = "0";

    public FriendRequestListItem(String userCode, String userName, String name, String photo) {
        this.userCode = userCode;
        this.userName = userName;
        this.name = name;
        this.photo = photo;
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

    public void setStatus(String status) {
        this.status = status;
    }

}
