-- Schema of FIMO.db, the database that MyDatabase (SQLiteAssetHelper) copies from the assets.
-- Remake it with: python3 -c "import sqlite3; sqlite3.connect('FIMO.db').executescript(open('FIMO.sql').read())"
-- run in this folder after removing the old FIMO.db.
CREATE TABLE UserSessions (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    steps TEXT,
    credits TEXT,
    calories TEXT,
    start_time TEXT,
    end_time TEXT,
    type TEXT,
    lat_lon TEXT,
    date TEXT
);
CREATE TABLE UserActivities (
    Date TEXT,
    Steps INTEGER,
    Credits REAL,
    Calories REAL
);
PRAGMA user_version = 2;
