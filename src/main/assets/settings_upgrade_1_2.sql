-- Version 2: packages announced by the server and their install state.
CREATE TABLE packages (
    _id INTEGER PRIMARY KEY AUTOINCREMENT,
    name TEXT,
    state TEXT,
    version TEXT,
    installDate INTEGER,
    packageId TEXT
);
