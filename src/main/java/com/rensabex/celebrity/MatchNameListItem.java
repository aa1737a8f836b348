/*
 * Holds one name string, set once at construction and read through getName.
 */
package com.rensabex.celebrity;

class MatchNameListItem {

    private String name;

    public MatchNameListItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
