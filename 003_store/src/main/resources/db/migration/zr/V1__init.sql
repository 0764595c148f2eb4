-- Schema of the database shared by the milter and the web admin.
-- Flags are INTEGER 0/1, dates and times ISO text, enum columns hold exact constant names,
-- match modes "any-met" or "all-met".

CREATE TABLE templates (
    id                TEXT    NOT NULL PRIMARY KEY,
    name              TEXT    NOT NULL,
    type              TEXT,
    html_content      TEXT,
    text_content      TEXT,
    embed_images_type TEXT,
    sort_order        INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE stored_attachments (
    id           TEXT    NOT NULL PRIMARY KEY,
    name         TEXT    NOT NULL,
    file_name    TEXT    NOT NULL,
    content_type TEXT    NOT NULL,
    size         INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE policy_rule_groups (
    id         TEXT    NOT NULL PRIMARY KEY,
    name       TEXT    NOT NULL,
    active     INTEGER NOT NULL DEFAULT 1,
    sort_order INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE policy_rules (
    id                   TEXT    NOT NULL PRIMARY KEY,
    group_id             TEXT    NOT NULL,
    active               INTEGER NOT NULL DEFAULT 1,
    name                 TEXT    NOT NULL,
    description          TEXT,
    sort_order           INTEGER NOT NULL DEFAULT 0,
    condition_match_mode TEXT,
    exception_match_mode TEXT,
    always_on            INTEGER NOT NULL DEFAULT 1,
    time_zone            TEXT,
    stop_processing      INTEGER NOT NULL DEFAULT 0
);
CREATE INDEX ix_policy_rules_group ON policy_rules (group_id);

CREATE TABLE policy_rule_actions (
    id          TEXT    NOT NULL PRIMARY KEY,
    rule_id     TEXT    NOT NULL,
    action_type TEXT    NOT NULL,
    sort_order  INTEGER NOT NULL DEFAULT 0
);
CREATE INDEX ix_policy_rule_actions_rule ON policy_rule_actions (rule_id);

CREATE TABLE policy_rule_action_details (
    action_id TEXT NOT NULL PRIMARY KEY,
    type      TEXT NOT NULL,
    payload   TEXT
);

-- Condition payloads of every kind of rule; condition ids are unique across the condition tables.
CREATE TABLE policy_rule_condition_details (
    condition_id TEXT NOT NULL PRIMARY KEY,
    type         TEXT NOT NULL,
    payload      TEXT
);

CREATE TABLE policy_rule_conditions (
    id             TEXT    NOT NULL PRIMARY KEY,
    rule_id        TEXT    NOT NULL,
    condition_type TEXT    NOT NULL,
    sort_order     INTEGER NOT NULL DEFAULT 0,
    is_exception   INTEGER NOT NULL DEFAULT 0
);
CREATE INDEX ix_policy_rule_conditions_rule ON policy_rule_conditions (rule_id);

CREATE TABLE policy_rule_schedule_entries (
    id         TEXT    NOT NULL PRIMARY KEY,
    rule_id    TEXT    NOT NULL,
    sort_order INTEGER NOT NULL DEFAULT 0,
    date_from  TEXT    NOT NULL,
    date_to    TEXT    NOT NULL,
    all_day    INTEGER NOT NULL DEFAULT 1,
    time_from  TEXT,
    time_to    TEXT,
    pattern    TEXT,
    week_days  TEXT
);
CREATE INDEX ix_policy_rule_schedule_entries_rule ON policy_rule_schedule_entries (rule_id);

CREATE TABLE signature_rules (
    id                   TEXT    NOT NULL PRIMARY KEY,
    active               INTEGER NOT NULL DEFAULT 1,
    name                 TEXT    NOT NULL,
    description          TEXT,
    sort_order           INTEGER NOT NULL DEFAULT 0,
    template_id          TEXT,
    position_type        TEXT,
    position_value       TEXT,
    condition_match_mode TEXT,
    exception_match_mode TEXT,
    always_on            INTEGER NOT NULL DEFAULT 1,
    time_zone            TEXT
);

CREATE TABLE signature_rule_conditions (
    id             TEXT    NOT NULL PRIMARY KEY,
    rule_id        TEXT    NOT NULL,
    condition_type TEXT    NOT NULL,
    sort_order     INTEGER NOT NULL DEFAULT 0,
    is_exception   INTEGER NOT NULL DEFAULT 0
);
CREATE INDEX ix_signature_rule_conditions_rule ON signature_rule_conditions (rule_id);

CREATE TABLE signature_rule_schedule_entries (
    id         TEXT    NOT NULL PRIMARY KEY,
    rule_id    TEXT    NOT NULL,
    sort_order INTEGER NOT NULL DEFAULT 0,
    date_from  TEXT    NOT NULL,
    date_to    TEXT    NOT NULL,
    all_day    INTEGER NOT NULL DEFAULT 1,
    time_from  TEXT,
    time_to    TEXT,
    pattern    TEXT,
    week_days  TEXT
);
CREATE INDEX ix_signature_rule_schedule_entries_rule ON signature_rule_schedule_entries (rule_id);

CREATE TABLE disclaimer_rules (
    id                        TEXT    NOT NULL PRIMARY KEY,
    active                    INTEGER NOT NULL DEFAULT 1,
    name                      TEXT    NOT NULL,
    description               TEXT,
    sort_order                INTEGER NOT NULL DEFAULT 0,
    template_id               TEXT,
    position                  TEXT,
    condition_match_mode TEXT,
    exception_match_mode TEXT,
    always_on            INTEGER NOT NULL DEFAULT 1,
    time_zone            TEXT,
    no_duplicates_enabled     INTEGER NOT NULL DEFAULT 0,
    no_duplicates_sensitivity INTEGER NOT NULL DEFAULT 100
);

CREATE TABLE disclaimer_rule_conditions (
    id             TEXT    NOT NULL PRIMARY KEY,
    rule_id        TEXT    NOT NULL,
    condition_type TEXT    NOT NULL,
    sort_order     INTEGER NOT NULL DEFAULT 0,
    is_exception   INTEGER NOT NULL DEFAULT 0
);
CREATE INDEX ix_disclaimer_rule_conditions_rule ON disclaimer_rule_conditions (rule_id);

CREATE TABLE disclaimer_rule_schedule_entries (
    id         TEXT    NOT NULL PRIMARY KEY,
    rule_id    TEXT    NOT NULL,
    sort_order INTEGER NOT NULL DEFAULT 0,
    date_from  TEXT    NOT NULL,
    date_to    TEXT    NOT NULL,
    all_day    INTEGER NOT NULL DEFAULT 1,
    time_from  TEXT,
    time_to    TEXT,
    pattern    TEXT,
    week_days  TEXT
);
CREATE INDEX ix_disclaimer_rule_schedule_entries_rule ON disclaimer_rule_schedule_entries (rule_id);

CREATE TABLE autoresponder_rules (
    id                      TEXT    NOT NULL PRIMARY KEY,
    active                  INTEGER NOT NULL DEFAULT 1,
    name                    TEXT    NOT NULL,
    description             TEXT,
    sort_order              INTEGER NOT NULL DEFAULT 0,
    template_id             TEXT,
    format                  TEXT,
    subject_use_type        TEXT,
    subject_prepend         TEXT,
    subject_this            TEXT,
    original_message_attach TEXT,
    sender_is_from          TEXT,
    sender_from_email       TEXT,
    send_several            TEXT,
    send_one_email          TEXT,
    condition_match_mode TEXT,
    exception_match_mode TEXT,
    always_on            INTEGER NOT NULL DEFAULT 1,
    time_zone            TEXT,
    protection_enabled      INTEGER NOT NULL DEFAULT 0,
    protection_max          INTEGER,
    protection_interval     INTEGER,
    protection_per          TEXT,
    attachments             TEXT
);

CREATE TABLE autoresponder_rule_headers (
    id         TEXT    NOT NULL PRIMARY KEY,
    rule_id    TEXT    NOT NULL,
    name       TEXT    NOT NULL,
    value      TEXT,
    sort_order INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE autoresponder_rule_conditions (
    id             TEXT    NOT NULL PRIMARY KEY,
    rule_id        TEXT    NOT NULL,
    condition_type TEXT    NOT NULL,
    sort_order     INTEGER NOT NULL DEFAULT 0,
    is_exception   INTEGER NOT NULL DEFAULT 0
);
CREATE INDEX ix_autoresponder_rule_conditions_rule ON autoresponder_rule_conditions (rule_id);

CREATE TABLE autoresponder_rule_schedule_entries (
    id         TEXT    NOT NULL PRIMARY KEY,
    rule_id    TEXT    NOT NULL,
    sort_order INTEGER NOT NULL DEFAULT 0,
    date_from  TEXT    NOT NULL,
    date_to    TEXT    NOT NULL,
    all_day    INTEGER NOT NULL DEFAULT 1,
    time_from  TEXT,
    time_to    TEXT,
    pattern    TEXT,
    week_days  TEXT
);
CREATE INDEX ix_autoresponder_rule_schedule_entries_rule ON autoresponder_rule_schedule_entries (rule_id);

CREATE TABLE signature_position_patterns (
    id         TEXT    NOT NULL PRIMARY KEY,
    kind       TEXT    NOT NULL,
    pattern    TEXT    NOT NULL,
    sort_order INTEGER NOT NULL DEFAULT 0
);
-- Where quoted reply or forward text starts (Java regular expressions, multi-line, case-insensitive).
INSERT INTO signature_position_patterns (id, kind, pattern, sort_order) VALUES
    ('default-text-1', 'TEXT', '^-+ *Original Message *-+$', 0),
    ('default-text-2', 'TEXT', '^-+ *Forwarded message *-+$', 1),
    ('default-text-3', 'TEXT', '^On .+ wrote:$', 2),
    ('default-html-1', 'HTML', '<hr id="zwchr"', 0),
    ('default-html-2', 'HTML', '<div id="divRplyFwdMsg"', 1),
    ('default-html-3', 'HTML', '<blockquote', 2);

CREATE TABLE server_config (
    id        TEXT    NOT NULL PRIMARY KEY,
    smtp_host TEXT,
    smtp_port INTEGER
);
INSERT INTO server_config (id, smtp_host, smtp_port) VALUES ('default', 'localhost', 25);

CREATE TABLE diagnostic_logging_settings (
    id                     TEXT    NOT NULL PRIMARY KEY,
    diagnostics_enabled    INTEGER NOT NULL DEFAULT 1,
    logs_old               INTEGER NOT NULL DEFAULT 30,
    store_only_errors      INTEGER NOT NULL DEFAULT 0,
    filter_by_sender_email INTEGER NOT NULL DEFAULT 0,
    filter_sender_email    TEXT,
    filter_by_subject_word INTEGER NOT NULL DEFAULT 0,
    filter_subject_word    TEXT,
    dump_messages_enabled  INTEGER NOT NULL DEFAULT 0
);
INSERT INTO diagnostic_logging_settings (id) VALUES ('default');

CREATE TABLE directory_service_settings (
    id                TEXT    NOT NULL PRIMARY KEY,
    host              TEXT,
    port              INTEGER NOT NULL DEFAULT 389,
    bind_dn           TEXT,
    password          TEXT,
    discovery_base_dn TEXT,
    use_ssl           INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE domain_attributes (
    id                TEXT    NOT NULL PRIMARY KEY,
    name              TEXT    NOT NULL,
    base_dn           TEXT,
    user_search_base  TEXT,
    group_search_base TEXT,
    user_count        INTEGER NOT NULL DEFAULT 0,
    group_count       INTEGER NOT NULL DEFAULT 0,
    last_synced_at    TEXT
);

CREATE TABLE user_attributes (
    id             TEXT NOT NULL PRIMARY KEY,
    domain_id      TEXT,
    email          TEXT NOT NULL,
    first_name     TEXT,
    last_name      TEXT,
    display_name   TEXT,
    notes          TEXT,
    phone_number   TEXT,
    mobile_number  TEXT,
    street_address TEXT,
    city           TEXT,
    postal_code    TEXT,
    country        TEXT,
    job_title      TEXT,
    department     TEXT,
    company        TEXT,
    middle_initial TEXT,
    description    TEXT,
    home_phone     TEXT,
    pager          TEXT,
    fax_number     TEXT,
    office         TEXT,
    state          TEXT,
    aliases        TEXT,
    photo          TEXT
);
CREATE INDEX ix_user_attributes_domain ON user_attributes (domain_id);

CREATE TABLE group_attributes (
    id         TEXT NOT NULL PRIMARY KEY,
    domain_id  TEXT,
    email      TEXT NOT NULL,
    name       TEXT,
    member_ids TEXT,
    aliases    TEXT
);
CREATE INDEX ix_group_attributes_domain ON group_attributes (domain_id);

CREATE TABLE app_users (
    id            TEXT    NOT NULL PRIMARY KEY,
    username      TEXT    NOT NULL UNIQUE,
    password_hash TEXT    NOT NULL,
    role          TEXT    NOT NULL,
    enabled       INTEGER NOT NULL DEFAULT 1
);

-- Rules Tester messages: created_at in epoch milliseconds, payload the JSON of the test message.
CREATE TABLE test_messages (
    id         TEXT    NOT NULL PRIMARY KEY,
    created_at INTEGER NOT NULL,
    payload    TEXT
);

-- Message events written by the milter; body refs are paths relative to the diagnostic logs directory.
CREATE TABLE message_events (
    id              INTEGER NOT NULL PRIMARY KEY,
    event_time      INTEGER NOT NULL,
    type            TEXT    NOT NULL,
    msh_id          TEXT    NOT NULL,
    queue_id        TEXT    NOT NULL,
    process_time_ms INTEGER NOT NULL,
    status          TEXT    NOT NULL,
    sender          TEXT    NOT NULL,
    recipients      TEXT    NOT NULL,
    subject         TEXT    NOT NULL,
    body_before_ref TEXT,
    body_after_ref  TEXT
);
CREATE INDEX ix_message_events_time ON message_events (event_time);

CREATE TABLE message_event_trace (
    event_id   INTEGER NOT NULL PRIMARY KEY,
    trace_text TEXT
);

CREATE TABLE threshold_entries (
    id                 TEXT    NOT NULL PRIMARY KEY,
    count              INTEGER NOT NULL,
    interval_unit_type TEXT
);

-- A rowid table: values are read back in rowid order.
CREATE TABLE threshold_entry_values (
    entry_id TEXT    NOT NULL,
    value    INTEGER NOT NULL
);
CREATE INDEX ix_threshold_entry_values_entry ON threshold_entry_values (entry_id);

-- db-scheduler's task table (web).
CREATE TABLE scheduled_tasks (
    task_name            TEXT    NOT NULL,
    task_instance        TEXT    NOT NULL,
    task_data            BLOB,
    execution_time       TIMESTAMP NOT NULL,
    picked               BOOLEAN NOT NULL,
    picked_by            TEXT,
    last_success         TIMESTAMP,
    last_failure         TIMESTAMP,
    consecutive_failures INTEGER,
    last_heartbeat       TIMESTAMP,
    version              INTEGER NOT NULL,
    priority             INTEGER,
    PRIMARY KEY (task_name, task_instance)
);
CREATE INDEX ix_scheduled_tasks_execution_time ON scheduled_tasks (execution_time);
