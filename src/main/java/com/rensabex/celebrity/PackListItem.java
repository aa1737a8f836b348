/*
 * Holds one pack row's strings for PackListAdapter; they are set once in the constructor and read
 * through getters. userRanksEasy and userRanksHard hold JSON array text that the adapter parses,
 * and level and rank act as filters when not empty. PackList passes null for level and rank, and
 * passes empty strings when the rank keys are absent.
 */
package com.rensabex.celebrity;

class PackListItem {
    private String userCode;
    private String type;
    private String userCodeO;
    private String packCode;
    private String name;
    private String image;
    private String level;
    private String rank;
    /**
     * JSON array text of rank entries with "ty" and "ra" keys, or an empty string when there are
     * none.
     */
    private String userRanksEasy;
    private String userRanksHard;

    public PackListItem(String userCode, String type, String userCodeO, String packCode, String name, String image, String level, String rank, String userRanksEasy,
                        String userRanksHard) {
        this.userCode = userCode;
        this.type = type;
        this.userCodeO = userCodeO;
        this.packCode = packCode;
        this.name = name;
        this.image = image;
        this.level = level;
        this.rank = rank;
        this.userRanksEasy = userRanksEasy;
        this.userRanksHard = userRanksHard;
    }

    public String getUserCode() {
        return userCode;
    }

    public String getType() {
        return type;
    }

    public String getUserCodeO() {
        return userCodeO;
    }

    public String getPackCode() {
        return packCode;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getLevel() {
        return level;
    }

    public String getRank() {
        return rank;
    }

    public String getUserRanksEasy() {
        return userRanksEasy;
    }

    public String getUserRanksHard() {
        return userRanksHard;
    }
}
