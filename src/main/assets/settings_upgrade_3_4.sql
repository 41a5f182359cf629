-- Version 4: certificates installed by the agent; one row per issuer and serial number.
CREATE TABLE certificate_inventory (
    alias TEXT,
    issuer TEXT NOT NULL,
    serial TEXT NOT NULL,
    subject TEXT,
    content BLOB,
    pass TEXT,
    origin INTEGER,
    not_before INTEGER,
    not_after INTEGER,
    UNIQUE (issuer, serial)
);
