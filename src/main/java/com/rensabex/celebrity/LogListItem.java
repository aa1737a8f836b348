/*
 * Holds one log entry parsed by LogList from the server's JSON, with every value, including type
 * and the read flag, kept as a string. Values are set only in the constructor and read through
 * getters by LogListAdapter.
 */
package com.rensabex.celebrity;

class LogListItem
{
    private String userCode;
    private String userName;
    private String photo;
    //type 1-3: pack logs (typeId: pack code, subTypeId: league)
    //type 4-7: challenge logs (typeId: challenge id)
    //type 8: friend request
    private String type;
    private String typeId;
    private String subTypeId;
    private String body;
    //"0": unread, "1": read
    private String read;

    /**
     * The argument order matches the JSON keys uc, un, ph, ty, tid, stid and bo in LogList. read
     * is computed there rather than taken from the response.
     */
    public LogListItem(String userCode, String userName, String photo, String type, String typeId, String subTypeId, String body, String read) {
        this.userCode = userCode;
        this.userName = userName;
        this.photo = photo;
        this.type = type;
        this.typeId = typeId;
        this.subTypeId = subTypeId;
        this.body = body;
        this.read = read;
    }

    public String getUserCode() {
        return userCode;
    }

    public String getUserName() {
        return userName;
    }

    public String getPhoto() {
        return photo;
    }

    public String getType() {
        return type;
    }

    public String getTypeId() {
        return typeId;
    }

    public String getSubTypeId() {
        return subTypeId;
    }

    public String getBody() {
        return body;
    }

    public String getRead() {
        return read;
    }
}
