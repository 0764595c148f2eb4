package msh.app.lib.userattributes;

import java.util.List;

import lombok.Builder;

/**
 * Directory attributes of one user (mailbox).
 */
@Builder
public record UserAttributes(String id, String email, String firstName, String lastName, String displayName,
                             String notes, String phoneNumber, String mobileNumber, String streetAddress, String city,
                             String postalCode, String country, String jobTitle, String department, String company,
                             String middleInitial, String description, String homePhone, String pager,
                             String faxNumber, String office, String state, List<String> aliases, String photo) {
}
