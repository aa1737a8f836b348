/*
 * Holds the sex code and server path of one avatar, both fixed at construction.
 */
package com.rensabex.celebrity;

class AvatarListItem {

    private String sex, avatar;

    public AvatarListItem(String sex, String avatar) {
        this.sex = sex;
        this.avatar = avatar;
    }

    public String getSex() {
        return sex;
    }

    public String getAvatar() {
        return avatar;
    }

}
