-- Settings database, version 1: the settings, one row per section and key.
CREATE TABLE settings (
    section TEXT NOT NULL,
    key TEXT NOT NULL,
    value TEXT,
    PRIMARY KEY (section, key)
);
