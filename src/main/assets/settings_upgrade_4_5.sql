-- Version 5: deployment-server status and time base of each package.
ALTER TABLE packages ADD COLUMN ds_status INTEGER DEFAULT 0;
ALTER TABLE packages ADD COLUMN use_utc INTEGER DEFAULT 0;
