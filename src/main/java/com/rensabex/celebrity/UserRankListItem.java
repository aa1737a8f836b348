/*
 * Holds one ranking row as eight strings that are set once in the constructor and read back
 * through getters. Nothing here parses or checks them, so a rank or a count arrives as text and
 * any numeric use needs parsing by the caller.
 */
package com.rensabex.celebrity;

class UserRankListItem {

    /**
     * Kept as a String like every field, so ordering rows by rank needs parsing rather than a
     * comparison of this value.
     */
    private String Rank;
    private String UserCode;
    private String UserName;
    private String Name;
    private String Photo;
    private String TrueCount;
    private String Time;
    private String Type;

    public UserRankListItem(String Rank, String UserCode, String UserName, String Name, String Photo, String TrueCount, String Time, String Type) {
        this.Rank = Rank;
        this.UserCode = UserCode;
        this.UserName = UserName;
        this.Name = Name;
        this.Photo = Photo;
        this.TrueCount = TrueCount;
        this.Time = Time;
        this.Type = Type;
    }

    //get Rank
    public String getRank() {
        return Rank;
    }

    //get UserCode
    public String getUserCode() {
        return UserCode;
    }

    //get UserName
    public String getUserName() {
        return UserName;
    }

    //get Name
    public String getName() {
        return Name;
    }

    //get Photo
    public String getPhoto() {
        return Photo;
    }

    //get TrueCount
    public String getTrueCount() {
        return TrueCount;
    }

    //get Time
    public String getTime() {
        return Time;
    }

    //get Type
    public String getType() {
        return Type;
    }
}
