/*
 * Holds one row of the total ranking as eight strings fixed at construction: identity and display
 * fields, gold, silver and bronze texts that are shown as they are, and a type that the adapter
 * uses to pick a background.
 */
package com.rensabex.celebrity;

class UserTotalRankListItem {

    private String UserCode;
    private String UserName;
    private String Name;
    private String Photo;
    private String Gold;
    private String Silver;
    private String Bronze;
    /**
     * Empty when the server row has no "ty"; the values "1" and "2" select the alternate
     * background in the adapter.
     */
    private String Type;

    public UserTotalRankListItem(String UserCode, String UserName, String Name, String Photo, String Gold, String Silver, String Bronze, String Type) {
        this.UserCode = UserCode;
        this.UserName = UserName;
        this.Name = Name;
        this.Photo = Photo;
        this.Gold = Gold;
        this.Silver = Silver;
        this.Bronze = Bronze;
        this.Type = Type;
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

    //get Gold
    public String getGold() {
        return Gold;
    }

    //get Silver
    public String getSilver() {
        return Silver;
    }

    //get Bronze
    public String getBronze() {
        return Bronze;
    }

    //get Type
    public String getType() {
        return Type;
    }
}
