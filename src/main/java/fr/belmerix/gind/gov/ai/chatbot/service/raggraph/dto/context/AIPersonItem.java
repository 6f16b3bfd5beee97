/*
 * Holds one person as the model returns it in AIPersonResult, plus a nested enum for gender. The
 * JSON keys follow the field names, and the Description texts form the schema hints. Value rules
 * such as the id format, the ISO date and the height range appear only in those hints; the fields
 * accept anything of their Java type.
 */
package fr.belmerix.gind.gov.ai.chatbot.service.raggraph.dto.context;

import com.fasterxml.jackson.annotation.JsonProperty;

import dev.langchain4j.model.output.structured.Description;

import fr.belmerix.gind.gov.ai.chatbot.service.invent.pojo.AIPojo;

public class AIPersonItem extends AIPojo {

    @JsonProperty("id")
    @Description("the id of the person (format: node-person-${UUID_V4_Random})")
    public String id;

    @JsonProperty("lastname")
    @Description("the last name of the person")
    public String lastname;

    @JsonProperty("firstname")
    @Description("the first name of the person")
    public String firstname;

    @JsonProperty("gender")
    @Description("the gender of the person")
    public GenderType gender;

    /**
     * Each constant's text equals its name. That means Jackson binds "MALE" or "FEMALE" whether it
     * reads enums by name() or by toString(). Other spellings, such as lowercase, fail to bind.
     */
    public enum GenderType {
        MALE("MALE"),
        FEMALE("FEMALE");

        private final String text;

        GenderType(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    @JsonProperty("mobilePhoneNumber")
    @Description("the mobile phone number of the person")
    public String mobilePhoneNumber;

    @JsonProperty("email")
    @Description("the email of the person")
    public String email;

    /**
     * Kept as a string, so the yyyy-MM-ddTHH:mm:ss form is never parsed or checked here.
     */
    @JsonProperty("birthDate")
    @Description("the birthDate of the person (ISO format yyyy-MM-ddTHH:mm:ss)")
    public String birthDate;

    /**
     * This is a primitive, so a missing key leaves 0, which falls outside the requested 150 to 210
     * range. Nothing in this class rejects out-of-range values.
     */
    @JsonProperty("heightInCm")
    @Description("the height of the person in cm (between 150 and 210)")
    public int heightInCm;

    @JsonProperty("nationality")
    @Description("the nationality of the person in ISO 3166-1 alpha-2 format")
    public String nationality;

    /**
     * These three flags default to false, so an omitted key reads as "does not have".
     */
    @JsonProperty("hasPhone")
    @Description("If the person has a phone")
    public boolean hasPhone = false;

    @JsonProperty("hasWatch")
    @Description("If the person has a watch")
    public boolean hasWatch = false;

    @JsonProperty("hasFace")
    @Description("If the person has a picture (an url) that describe his face")
    public boolean hasFace = false;

    public String getId() {
        return id;
    }

    /**
     * Joins the two parts with one space. Java turns a null into the text "null", so firstname "A"
     * with lastname null gives "A null".
     */
    public String getName() {
        return firstname+" "+lastname;
    }
}
