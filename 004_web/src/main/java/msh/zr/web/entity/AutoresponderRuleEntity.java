/*
 * JPA mapping of one autoresponder_rules row, keeping the reply's content, sender, recipient mode,
 * match modes, schedule and repeat protection as plain columns.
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
 * An autoresponder rule. Enum columns hold the exact constant names the milter's reader parses; {@code attachments}
 * is the JSON array of the library attachments sent with the reply.
 */
@Entity
@Table(name = "autoresponder_rules")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AutoresponderRuleEntity {
    @Id
    @Column(name = "id", nullable = false)
    private String id;

    @Column(name = "active", nullable = false)
    private boolean active;

    @Column(name = "name", nullable = false)
    private String name;

    @Column(name = "description")
    private String description;

    @Column(name = "sort_order", nullable = false)
    private int sortOrder;

    /**
     * Id of a templates row; the column is nullable.
     */
    @Column(name = "template_id")
    private String templateId;

    /**
     * A ContentFormatType name such as TEXT; an unknown name is read as HTML.
     */
    @Column(name = "format")
    private String format;

    /**
     * An AutoreplySubjectUseType name; with USE_THIS_SUBJECT the subject text comes from
     * subject_this.
     */
    @Column(name = "subject_use_type")
    private String subjectUseType;

    @Column(name = "subject_prepend")
    private String subjectPrepend;

    @Column(name = "subject_this")
    private String subjectThis;

    @Column(name = "original_message_attach")
    private String originalMessageAttach;

    /**
     * An AutoreplySenderIsFromType name; SENDER_IS_EMAIL_ADDRESS goes with sender_from_email.
     */
    @Column(name = "sender_is_from")
    private String senderIsFrom;

    @Column(name = "sender_from_email")
    private String senderFromEmail;

    /**
     * An AutoreplySendSeveralType name; SEND_ONE goes with send_one_email.
     */
    @Column(name = "send_several")
    private String sendSeveral;

    @Column(name = "send_one_email")
    private String sendOneEmail;

    @Column(name = "condition_match_mode")
    private String conditionMatchMode;

    @Column(name = "exception_match_mode")
    private String exceptionMatchMode;

    @Column(name = "always_on", nullable = false)
    private boolean alwaysOn;

    @Column(name = "time_zone")
    private String timeZone;

    /**
     * Works with protection_max, protection_interval and protection_per; an unknown protection_per
     * name is read as DAY.
     */
    @Column(name = "protection_enabled", nullable = false)
    private boolean protectionEnabled;

    @Column(name = "protection_max")
    private Integer protectionMax;

    @Column(name = "protection_interval")
    private Integer protectionInterval;

    @Column(name = "protection_per")
    private String protectionPer;

    /**
     * For example [{"attachmentId":"a1","fileName":"terms.pdf"}].
     */
    @Column(name = "attachments")
    private String attachments;
}
