-- Version 3: messages shown in the message center.
CREATE TABLE messages (
    _id TEXT PRIMARY KEY,
    text TEXT,
    date INTEGER,
    read INTEGER DEFAULT 0
);
