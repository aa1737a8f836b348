/*
 * Holds the data for one challenge row: fields shared by the match, then two player groups whose
 * names end in 1 and 2. Every field is a String except deadline, which is a long. Only deadline,
 * the two scores and the two statuses can change after construction. The adapter writes the scores
 * and statuses after reading the local database and after a reject.
 */
package com.rensabex.celebrity;

class ChallengeListItem {
    private String matchId;
    private String packCode;
    private String packName;
    private String level;
    private String coin;
    private String packItems;
    private String count;
    private String itemTime;
    private String totalTime;
    private String option;
    /**
     * The adapter reads this as milliseconds and treats any value above zero as time remaining.
     */
    private long deadline;

    private String userCode1;
    private String userName1;
    private String name1;
    private String photo1;
    /**
     * Stored as a string but parsed as an integer by the adapter when it compares results.
     */
    private String trueCount1;
    /**
     * Holds one of the DBHelper match user status numbers as a string, and must parse as an
     * integer.
     */
    private String status1;

    private String userCode2;
    private String userName2;
    private String name2;
    private String photo2;
    private String trueCount2;
    private String status2;

    /**
     * All arguments are positional and almost all are Strings, so swapping two of them still
     * compiles and only shows up as wrong data in the row. The order is shared fields, then side
     * 1, then side 2.
     */
    public ChallengeListItem(String matchId, String packCode, String packName, String level, String coin, String packItems, String count, String itemTime, String totalTime, String option, long deadline,
                             String userCode1, String userName1, String name1, String photo1, String trueCount1, String status1,
                             String userCode2, String userName2, String name2, String photo2, String trueCount2, String status2) {
        this.matchId = matchId;
        this.packCode = packCode;
        this.packName = packName;
        this.level = level;
        this.coin = coin;
        this.packItems = packItems;
        this.count = count;
        this.itemTime = itemTime;
        this.totalTime = totalTime;
        this.option = option;
        this.deadline = deadline;

        this.userCode1 = userCode1;
        this.userName1 = userName1;
        this.name1 = name1;
        this.photo1 = photo1;
        this.trueCount1 = trueCount1;
        this.status1 = status1;

        this.userCode2 = userCode2;
        this.userName2 = userName2;
        this.name2 = name2;
        this.photo2 = photo2;
        this.trueCount2 = trueCount2;
        this.status2 = status2;
    }

    public String getMatchId() {
        return matchId;
    }

    public String getPackCode() {
        return packCode;
    }

    public String getPackName() {
        return packName;
    }

    public String getLevel() {
        return level;
    }

    public String getCoin() {
        return coin;
    }

    public String getPackItems() {
        return packItems;
    }

    public String getCount() {
        return count;
    }

    public String getItemTime() {
        return itemTime;
    }

    public String getTotalTime() {
        return totalTime;
    }

    public String getOption() {
        return option;
    }

    public long getDeadline() {
        return deadline;
    }

    public String getUserCode1() {
        return userCode1;
    }

    public String getUserName1() {
        return userName1;
    }

    public String getName1() {
        return name1;
    }

    public String getPhoto1() {
        return photo1;
    }

    public String getTrueCount1() {
        return trueCount1;
    }

    public String getStatus1() {
        return status1;
    }

    public String getUserCode2() {
        return userCode2;
    }

    public String getUserName2() {
        return userName2;
    }

    public String getName2() {
        return name2;
    }

    public String getPhoto2() {
        return photo2;
    }

    public String getTrueCount2() {
        return trueCount2;
    }

    public String getStatus2() {
        return status2;
    }

    /**
     * getView reads the deadline again on every bind, so a new value shows the next time the row
     * is drawn.
     */
    public void setDeadline(long deadline) {
        this.deadline = deadline;
    }

    public void setTrueCount1(String trueCount1) {
        this.trueCount1 = trueCount1;
    }

    /**
     * The adapter calls this with the value from the database or with Reject as a decimal string,
     * so later parsing still succeeds.
     */
    public void setStatus1(String status1) {
        this.status1 = status1;
    }

    public void setTrueCount2(String trueCount2) {
        this.trueCount2 = trueCount2;
    }

    public void setStatus2(String status2) {
        this.status2 = status2;
    }
}
