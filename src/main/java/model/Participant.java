/*
 * Mutable holder for five text fields of one attendee, created empty and then filled field by
 * field through the setters; nothing checks or converts the values, so any field may be null.
 */
package model;

/**
 * An attendee of a recorded meeting, as the recorder screen lists it.
 */
public class Participant {

    private String name;
    private String title;
    private String email;
    private String avatarUrl;
    private String company;

    public Participant() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getCompany() {
        return company;
    }

    @Override
    public String toString() {
        // Prints only name and email, leaving out title, avatar URL and company; a null field
        // shows as the text null inside the quotes, since string concatenation turns null into
        // "null".
        return "Participant{name='" + name + "', email='" + email + "'}";
    }
}
