-- Version 6: files of the content library.
CREATE TABLE IF NOT EXISTS content_library (
    file_id INTEGER NOT NULL,
    version INTEGER NOT NULL,
    system_path TEXT NOT NULL,
    PRIMARY KEY (file_id, version)
);
