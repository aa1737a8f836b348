/*
 * Holds one level row as the three strings that LevelList reads from the JSON keys "le", "sc" and
 * "st", with no parsing or checks.
 */
package com.rensabex.celebrity;

class LevelListItem
{
    private String level;
    private String score;
    private String status;

    public LevelListItem(String level, String score, String status)
    {
        this.level = level;
        this.score = score;
        this.status = status;
    }

    public String getLevel()
    {
        return(level);
    }

    public String getScore()
    {
        return(score);
    }

    public String getStatus()
    {
        return(status);
    }
}
