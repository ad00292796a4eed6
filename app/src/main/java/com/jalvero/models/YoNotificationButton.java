/*
 * Holds one notification button: a title, an identifier and a link, each with a getter and a
 * setter. The no-argument constructor leaves all three fields null until they are set, and
 * GcmIntentService.parseButtons builds lists of these from a Yo's "buttons" JSON.
 */
package com.jalvero.models;

public class YoNotificationButton {
    private String title;
    private String Identifier;
    private String link;

    public YoNotificationButton(String title){
        this.title = title;
    }

    public YoNotificationButton(){

    }

    public String getTitle() {
        return title;
    }

    public String getIdentifier() {
        return Identifier;
    }

    public String getLink() {
        return link;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIdentifier(String identifier) {
        Identifier = identifier;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
