/*
 * JPA mapping of user_attributes, one row per directory account. Apart from id and email, every
 * column is nullable text, so any contact or organisation field can be absent.
 */
package msh.zr.web.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A Zimbra account found by the directory sync; {@code photo} is Base64 text, {@code aliases} joined by
 * ZrDirectoryCache.
 */
@Entity
@Table(name = "user_attributes")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class UserAttributesEntity {
    @Id
    @Column(name = "id", nullable = false)
    private String id;

    /**
     * Nullable. This holds a domain id, which may be unset.
     */
    @Column(name = "domain_id")
    private String domainId;

    /**
     * Non-null. Besides the id, this is the only required column.
     */
    @Column(name = "email", nullable = false)
    private String email;

    @Column(name = "first_name")
    private String firstName;

    @Column(name = "last_name")
    private String lastName;

    @Column(name = "display_name")
    private String displayName;

    /**
     * The contact and address columns below are stored as given, with no format or length checks
     * in this class.
     */
    @Column(name = "notes")
    private String notes;

    @Column(name = "phone_number")
    private String phoneNumber;

    @Column(name = "mobile_number")
    private String mobileNumber;

    @Column(name = "street_address")
    private String streetAddress;

    @Column(name = "city")
    private String city;

    @Column(name = "postal_code")
    private String postalCode;

    @Column(name = "country")
    private String country;

    @Column(name = "job_title")
    private String jobTitle;

    @Column(name = "department")
    private String department;

    @Column(name = "company")
    private String company;

    @Column(name = "middle_initial")
    private String middleInitial;

    @Column(name = "description")
    private String description;

    @Column(name = "home_phone")
    private String homePhone;

    @Column(name = "pager")
    private String pager;

    @Column(name = "fax_number")
    private String faxNumber;

    @Column(name = "office")
    private String office;

    @Column(name = "state")
    private String state;

    /**
     * Nullable. This is a single string in the joined form that ZrDirectoryCache uses, not a list,
     * so split it the same way when reading.
     */
    @Column(name = "aliases")
    private String aliases;

    /**
     * Base64 text rather than bytes, so it must be decoded before use as image data. The column
     * may be null.
     */
    @Column(name = "photo")
    private String photo;
}
