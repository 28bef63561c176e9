-- database.sql: source of the asset database.db (sample English⇄German dictionary)
--
-- Build: python3 -c "import sqlite3; c=sqlite3.connect('database.db'); c.executescript(open('database.sql', encoding='utf-8').read()); c.close()"
--
-- DatabaseHelper copies database.db byte for byte to databases/dictionary66 and
-- never creates a table itself, so every table, index and trigger the app
-- needs is defined here. Notes for whoever changes this file:
--
-- * PRAGMA user_version must equal the resource R.integer.database_version
--   (or be 0, which makes SQLiteOpenHelper run onCreate, i.e.
--   EspressoConnection.runSql, once after the copy). A lower non-zero value
--   makes every open run onUpgrade again, which copies the asset again; a
--   higher one makes SQLiteOpenHelper throw on downgrade.
-- * On an asset upgrade the app ATTACHes the new file and runs
--   "INSERT INTO AttachedDB.<t> SELECT * FROM <t>" for items_from_user,
--   favorite, bookmark_items, bookmarks, history, note and edit: the columns
--   of those tables (the "user tables") must keep their number and order.
--   The triggers below rebuild everything derived from them in the new file.
-- * items_info is a real table (not a view): DatabaseHelper.removeAddedItem
--   deletes from it and reports success only if a row was deleted, which an
--   INSTEAD OF trigger on a view would not count. Its flag columns ii_fav,
--   ii_bm, ii_bm_color, ii_note, ii_edited, ii_added are never written by the
--   Java; triggers on favorite, bookmark_items, bookmarks, note, edit and
--   items_from_user keep them current.
-- * Words added by the user are inserted only into items_from_user (id =
--   MAX(search_items.search_i_id) + 1); a trigger copies them into
--   items_info (ii_added = 1), items and search_items.
-- * Dates are epoch seconds. Columns that inserts may omit default to now.
-- * Bodies (items.i_body) are plain UTF-8 DSL text, not gzip.
-- * Only SQL understood by old SQLite versions (Android API 21: 3.8) is used.

PRAGMA user_version = 1;

BEGIN TRANSACTION;

-- Android keeps the database locale here; it would create the table itself on
-- the first writable open if it were missing.
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

-- ===========================================================================
-- Dictionary tables (replaced by each new asset version)
-- ===========================================================================

-- Column order matters: getItems/getItems_v2 select these columns in this
-- order for the category arm of a UNION ALL.
CREATE TABLE category (
    c_id          INTEGER PRIMARY KEY,
    c_p_id        INTEGER NOT NULL DEFAULT 0,   -- parent category, 0 = top level
    c_title       TEXT,                         -- "Parent › Child" below the top level
    c_s_title     TEXT,                         -- ' ' || lower(c_title), queried with LIKE '% q%'
    c_icon        INTEGER NOT NULL DEFAULT 0,   -- 1 only if drawable ic_category_<c_id> exists
    c_i_count     INTEGER NOT NULL DEFAULT 0,   -- words in the category and its subcategories
    c_f_count     INTEGER NOT NULL DEFAULT 0,   -- number of direct subcategories
    c_index_1     INTEGER NOT NULL,             -- nested-set left
    c_index_2     INTEGER NOT NULL,             -- nested-set right
    c_is_new      INTEGER NOT NULL DEFAULT 0,
    c_is_updated  INTEGER NOT NULL DEFAULT 0,
    c_col_3       TEXT
);

-- One row per word (dictionary words and words added by the user).
CREATE TABLE items_info (
    ii_i_id        INTEGER PRIMARY KEY,         -- word id, same as items.i_id and search_items.docid
    ii_i_title     TEXT,                        -- headword as displayed
    ii_col_text_1  TEXT,                        -- search key (lowercased title), used with LIKE
    ii_lang        INTEGER NOT NULL DEFAULT 0,  -- 0 = English→German, 1 = German→English
    ii_col_int_2   INTEGER,                     -- category (category.c_id), NULL = none
    ii_col_int_3   INTEGER,
    ii_col_int_4   INTEGER,
    ii_col_text_2  TEXT,
    -- derived columns, maintained by triggers only:
    ii_fav         INTEGER NOT NULL DEFAULT 0,  -- 1 if in favorite
    ii_bm          INTEGER NOT NULL DEFAULT 0,  -- number of bookmarks holding the word
    ii_bm_color    INTEGER NOT NULL DEFAULT 0,  -- b_color of the bookmark it was added to last
    ii_note        INTEGER NOT NULL DEFAULT 0,  -- 1 if it has a note
    ii_edited      INTEGER NOT NULL DEFAULT 0,  -- 1 if it has an edit row
    ii_added       INTEGER NOT NULL DEFAULT 0   -- 1 if it comes from items_from_user
);

CREATE TABLE items (
    i_id    INTEGER PRIMARY KEY,
    i_body  BLOB                                -- UTF-8 DSL markup
);

-- Full-text index of the search keys; docid = search_i_id = word id.
CREATE VIRTUAL TABLE search_items USING fts4(search_i_id, i_title);

-- ===========================================================================
-- User tables (empty; copied into a new asset version with SELECT *, so
-- never reorder, insert or remove columns)
-- ===========================================================================

CREATE TABLE favorite (
    f_id            INTEGER PRIMARY KEY AUTOINCREMENT,
    f_i_id          INTEGER NOT NULL UNIQUE,
    f_created_date  INTEGER DEFAULT (CAST(strftime('%s', 'now') AS INTEGER))
);

CREATE TABLE history (
    hi_id            INTEGER PRIMARY KEY AUTOINCREMENT,
    hi_i_id          INTEGER NOT NULL,
    hi_created_date  INTEGER DEFAULT (CAST(strftime('%s', 'now') AS INTEGER)),
    hi_updated_date  INTEGER DEFAULT (CAST(strftime('%s', 'now') AS INTEGER))
);
CREATE INDEX history_hi_i_id ON history (hi_i_id);

CREATE TABLE bookmarks (
    b_id            INTEGER PRIMARY KEY AUTOINCREMENT,
    b_title         TEXT,
    b_color         INTEGER NOT NULL DEFAULT 0,
    b_created_date  INTEGER DEFAULT (CAST(strftime('%s', 'now') AS INTEGER)),
    b_updated_date  INTEGER DEFAULT (CAST(strftime('%s', 'now') AS INTEGER))
);

CREATE TABLE bookmark_items (
    bi_id            INTEGER PRIMARY KEY AUTOINCREMENT,
    bi_b_id          INTEGER NOT NULL,          -- bookmarks.b_id
    bi_i_id          INTEGER NOT NULL,          -- word id
    bi_created_date  INTEGER DEFAULT (CAST(strftime('%s', 'now') AS INTEGER)),
    UNIQUE (bi_b_id, bi_i_id)
);
CREATE INDEX bookmark_items_bi_i_id ON bookmark_items (bi_i_id);

CREATE TABLE note (
    n_id            INTEGER PRIMARY KEY AUTOINCREMENT,
    n_i_id          INTEGER NOT NULL UNIQUE,    -- one note per word
    n_note          TEXT,
    n_position      INTEGER NOT NULL DEFAULT 0, -- 0 above the entry, 1 below
    n_created_date  INTEGER DEFAULT (CAST(strftime('%s', 'now') AS INTEGER)),
    n_updated_date  INTEGER DEFAULT (CAST(strftime('%s', 'now') AS INTEGER))
);

CREATE TABLE edit (
    e_id            INTEGER PRIMARY KEY AUTOINCREMENT,
    e_i_id          INTEGER NOT NULL UNIQUE,    -- one edited body per word
    e_desc          BLOB,                       -- edited body, UTF-8
    e_updated_date  INTEGER DEFAULT (CAST(strftime('%s', 'now') AS INTEGER))
);

CREATE TABLE items_from_user (
    iu_id       INTEGER PRIMARY KEY AUTOINCREMENT,
    iu_i_id     INTEGER NOT NULL UNIQUE,        -- word id given by the app
    iu_title    TEXT,
    iu_body     BLOB,                           -- UTF-8 text
    iu_s_title  TEXT,                           -- search key
    iu_lang     INTEGER NOT NULL DEFAULT 0
);

-- Declared by DatabaseHelper (TABLE_ITEMS_FROM_USER_TEMP); no SQL uses it yet.
CREATE TABLE items_from_user_temp (
    iut_id              INTEGER PRIMARY KEY AUTOINCREMENT,
    iut_i_id            INTEGER,
    iut_title           TEXT,
    iut_body            BLOB,
    iut_s_title         TEXT,
    iut_lang            INTEGER NOT NULL DEFAULT 0,
    iut_fav             INTEGER NOT NULL DEFAULT 0,
    iut_note            INTEGER NOT NULL DEFAULT 0,
    iut_bookmark        INTEGER NOT NULL DEFAULT 0,
    iut_bookmark_color  INTEGER NOT NULL DEFAULT 0,
    iut_is_edited       INTEGER NOT NULL DEFAULT 0
);


-- ---------------------------------------------------------------------------
-- Categories. Top level: c_p_id = 0. Second level: "Parent › Child".
-- Nested set: a folder's children have c_index_1 strictly between the
-- folder's c_index_1 and c_index_2. c_i_count and c_f_count are filled in by
-- the UPDATE statements after the words.
-- ---------------------------------------------------------------------------
-- c_id, c_p_id, c_title, c_s_title, c_icon, c_i_count, c_f_count, c_index_1, c_index_2, c_is_new, c_is_updated, c_col_3
INSERT INTO category VALUES (1, 0, 'Food', ' food', 0, 0, 0, 1, 8, 0, 0, NULL);
INSERT INTO category VALUES (2, 1, 'Food › Fruit', ' food › fruit', 0, 0, 0, 2, 3, 0, 0, NULL);
INSERT INTO category VALUES (3, 1, 'Food › Vegetables', ' food › vegetables', 0, 0, 0, 4, 5, 0, 0, NULL);
INSERT INTO category VALUES (4, 1, 'Food › Drinks', ' food › drinks', 0, 0, 0, 6, 7, 0, 0, NULL);
INSERT INTO category VALUES (5, 0, 'Nature', ' nature', 0, 0, 0, 9, 14, 0, 0, NULL);
INSERT INTO category VALUES (6, 5, 'Nature › Animals', ' nature › animals', 0, 0, 0, 10, 11, 0, 0, NULL);
INSERT INTO category VALUES (7, 5, 'Nature › Weather', ' nature › weather', 0, 0, 0, 12, 13, 0, 0, NULL);
INSERT INTO category VALUES (8, 0, 'Home', ' home', 0, 0, 0, 15, 18, 0, 0, NULL);
INSERT INTO category VALUES (9, 8, 'Home › Furniture', ' home › furniture', 0, 0, 0, 16, 17, 0, 0, NULL);
INSERT INTO category VALUES (10, 0, 'Time', ' time', 0, 0, 0, 19, 20, 0, 0, NULL);

-- ---------------------------------------------------------------------------
-- Word list: ids 1..94 in display order, English→German (ii_lang 0) ids 1..47,
-- then German→English (ii_lang 1) ids 48..94, alphabetical within each language.
-- ii_col_text_1 is the search key: the title lowercased. ii_col_int_2 is the
-- (leaf) category. The flag columns keep their defaults (0).
-- ---------------------------------------------------------------------------
-- ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (1, 'apple', 'apple', 0, 2);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (2, 'apple juice', 'apple juice', 0, 4);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (3, 'apricot', 'apricot', 0, 2);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (4, 'April', 'april', 0, 10);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (5, 'banana', 'banana', 0, 2);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (6, 'bean', 'bean', 0, 3);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (7, 'bear', 'bear', 0, 6);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (8, 'bed', 'bed', 0, 9);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (9, 'beer', 'beer', 0, 4);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (10, 'bird', 'bird', 0, 6);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (11, 'cabbage', 'cabbage', 0, 3);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (12, 'carrot', 'carrot', 0, 3);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (13, 'cat', 'cat', 0, 6);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (14, 'chair', 'chair', 0, 9);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (15, 'cherry', 'cherry', 0, 2);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (16, 'cloud', 'cloud', 0, 7);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (17, 'coffee', 'coffee', 0, 4);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (18, 'cow', 'cow', 0, 6);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (19, 'day', 'day', 0, 10);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (20, 'dog', 'dog', 0, 6);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (21, 'grape', 'grape', 0, 2);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (22, 'horse', 'horse', 0, 6);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (23, 'juice', 'juice', 0, 4);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (24, 'lamp', 'lamp', 0, 9);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (25, 'lemon', 'lemon', 0, 2);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (26, 'milk', 'milk', 0, 4);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (27, 'month', 'month', 0, 10);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (28, 'morning', 'morning', 0, 10);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (29, 'mouse', 'mouse', 0, 6);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (30, 'onion', 'onion', 0, 3);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (31, 'orange', 'orange', 0, 2);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (32, 'pea', 'pea', 0, 3);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (33, 'pear', 'pear', 0, 2);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (34, 'plum', 'plum', 0, 2);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (35, 'potato', 'potato', 0, 3);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (36, 'rain', 'rain', 0, 7);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (37, 'snow', 'snow', 0, 7);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (38, 'storm', 'storm', 0, 7);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (39, 'strawberry', 'strawberry', 0, 2);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (40, 'sun', 'sun', 0, 7);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (41, 'table', 'table', 0, 9);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (42, 'tea', 'tea', 0, 4);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (43, 'water', 'water', 0, 4);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (44, 'week', 'week', 0, 10);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (45, 'wind', 'wind', 0, 7);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (46, 'wine', 'wine', 0, 4);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (47, 'year', 'year', 0, 10);

INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (48, 'Apfel', 'apfel', 1, 2);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (49, 'Apfelsaft', 'apfelsaft', 1, 4);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (50, 'Aprikose', 'aprikose', 1, 2);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (51, 'April', 'april', 1, 10);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (52, 'Banane', 'banane', 1, 2);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (53, 'Bär', 'bär', 1, 6);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (54, 'Bett', 'bett', 1, 9);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (55, 'Bier', 'bier', 1, 4);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (56, 'Birne', 'birne', 1, 2);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (57, 'Bohne', 'bohne', 1, 3);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (58, 'Erbse', 'erbse', 1, 3);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (59, 'Erdbeere', 'erdbeere', 1, 2);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (60, 'Hund', 'hund', 1, 6);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (61, 'Jahr', 'jahr', 1, 10);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (62, 'Kaffee', 'kaffee', 1, 4);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (63, 'Karotte', 'karotte', 1, 3);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (64, 'Kartoffel', 'kartoffel', 1, 3);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (65, 'Katze', 'katze', 1, 6);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (66, 'Kirsche', 'kirsche', 1, 2);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (67, 'Kohl', 'kohl', 1, 3);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (68, 'Kuh', 'kuh', 1, 6);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (69, 'Lampe', 'lampe', 1, 9);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (70, 'Maus', 'maus', 1, 6);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (71, 'Milch', 'milch', 1, 4);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (72, 'Monat', 'monat', 1, 10);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (73, 'Morgen', 'morgen', 1, 10);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (74, 'Orange', 'orange', 1, 2);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (75, 'Pferd', 'pferd', 1, 6);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (76, 'Pflaume', 'pflaume', 1, 2);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (77, 'Regen', 'regen', 1, 7);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (78, 'Saft', 'saft', 1, 4);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (79, 'Schnee', 'schnee', 1, 7);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (80, 'Sonne', 'sonne', 1, 7);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (81, 'Stuhl', 'stuhl', 1, 9);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (82, 'Sturm', 'sturm', 1, 7);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (83, 'Tag', 'tag', 1, 10);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (84, 'Tee', 'tee', 1, 4);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (85, 'Tisch', 'tisch', 1, 9);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (86, 'Vogel', 'vogel', 1, 6);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (87, 'Wasser', 'wasser', 1, 4);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (88, 'Wein', 'wein', 1, 4);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (89, 'Weintraube', 'weintraube', 1, 2);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (90, 'Wind', 'wind', 1, 7);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (91, 'Woche', 'woche', 1, 10);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (92, 'Wolke', 'wolke', 1, 7);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (93, 'Zitrone', 'zitrone', 1, 2);
INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2) VALUES (94, 'Zwiebel', 'zwiebel', 1, 3);

-- ---------------------------------------------------------------------------
-- Entry bodies: DSL markup, stored as plain UTF-8 text in a BLOB (not gzip:
-- R.bool.compressor_support must be false). Same ids as items_info.
-- ---------------------------------------------------------------------------
INSERT INTO items (i_id, i_body) VALUES (1, CAST('[m1][b]apple[/b] [p]n[/p][/m]
[m2][trn]der Apfel[/trn][/m]
[m2][ex]an apple a day – ein Apfel am Tag[/ex][/m]
[m2][i]see also:[/i] [ref]apple juice[/ref], [ref]pear[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (2, CAST('[m1][b]apple juice[/b] [p]n[/p][/m]
[m2][trn]der Apfelsaft[/trn][/m]
[m2][ex]a glass of apple juice – ein Glas Apfelsaft[/ex][/m]
[m2][i]see also:[/i] [ref]apple[/ref], [ref]juice[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (3, CAST('[m1][b]apricot[/b] [p]n[/p][/m]
[m2][trn]die Aprikose[/trn][/m]
[m2][ex]apricot jam – die Aprikosenmarmelade[/ex][/m]
[m2][i]see also:[/i] [ref]plum[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (4, CAST('[m1][b]April[/b] [p]n[/p][/m]
[m2][trn]der April[/trn][/m]
[m2][ex]in April – im April[/ex][/m]
[m2][i]April Fool''s Day: der erste April[/i][/m]
[m2][i]see also:[/i] [ref]month[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (5, CAST('[m1][b]banana[/b] [p]n[/p][/m]
[m2][trn]die Banane[/trn][/m]
[m2][ex]a bunch of bananas – ein Bund Bananen[/ex][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (6, CAST('[m1][b]bean[/b] [p]n[/p][/m]
[m2][trn]die Bohne[/trn][/m]
[m2][ex]green beans – grüne Bohnen[/ex][/m]
[m2][i]see also:[/i] [ref]pea[/ref], [ref]coffee[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (7, CAST('[m1][b]bear[/b] [p]n[/p][/m]
[m2][trn]der Bär[/trn][/m]
[m2][ex]a brown bear – ein Braunbär[/ex][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (8, CAST('[m1][b]bed[/b] [p]n[/p][/m]
[m2][trn]das Bett[/trn][/m]
[m2][ex]to go to bed – ins Bett gehen[/ex][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (9, CAST('[m1][b]beer[/b] [p]n[/p][/m]
[m2][trn]das Bier[/trn][/m]
[m2][ex]a cold beer – ein kaltes Bier[/ex][/m]
[m2][i]see also:[/i] [ref]wine[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (10, CAST('[m1][b]bird[/b] [p]n[/p][/m]
[m2][trn]der Vogel[/trn][/m]
[m2][ex]The bird is singing. – Der Vogel singt.[/ex][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (11, CAST('[m1][b]cabbage[/b] [p]n[/p][/m]
[m2][trn]der Kohl[/trn][/m]
[m2][ex]red cabbage – der Rotkohl[/ex][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (12, CAST('[m1][b]carrot[/b] [p]n[/p][/m]
[m2][trn]die Karotte, die Möhre[/trn][/m]
[m2][ex]carrot soup – die Karottensuppe[/ex][/m]
[m2][i]see also:[/i] [ref]potato[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (13, CAST('[m1][b]cat[/b] [p]n[/p][/m]
[m2][trn]die Katze[/trn][/m]
[m2][ex]The cat is sleeping. – Die Katze schläft.[/ex][/m]
[m2][i]see also:[/i] [ref]dog[/ref], [ref]mouse[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (14, CAST('[m1][b]chair[/b] [p]n[/p][/m]
[m2][trn]der Stuhl[/trn][/m]
[m2][ex]a wooden chair – ein Holzstuhl[/ex][/m]
[m2][i]see also:[/i] [ref]table[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (15, CAST('[m1][b]cherry[/b] [p]n[/p][/m]
[m2][trn]die Kirsche[/trn][/m]
[m2][ex]a cherry tree – ein Kirschbaum[/ex][/m]
[m2][i]see also:[/i] [ref]plum[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (16, CAST('[m1][b]cloud[/b] [p]n[/p][/m]
[m2][trn]die Wolke[/trn][/m]
[m2][ex]dark clouds – dunkle Wolken[/ex][/m]
[m2][i]see also:[/i] [ref]rain[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (17, CAST('[m1][b]coffee[/b] [p]n[/p][/m]
[m2][trn]der Kaffee[/trn][/m]
[m2][ex]a cup of coffee – eine Tasse Kaffee[/ex][/m]
[m2][i]see also:[/i] [ref]tea[/ref], [ref]milk[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (18, CAST('[m1][b]cow[/b] [p]n[/p][/m]
[m2][trn]die Kuh[/trn][/m]
[m2][ex]The cow gives milk. – Die Kuh gibt Milch.[/ex][/m]
[m2][i]see also:[/i] [ref]milk[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (19, CAST('[m1][b]day[/b] [p]n[/p][/m]
[m2][trn]der Tag[/trn][/m]
[m2][ex]every day – jeden Tag[/ex][/m]
[m2][i]see also:[/i] [ref]week[/ref], [ref]morning[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (20, CAST('[m1][b]dog[/b] [p]n[/p][/m]
[m2][trn]der Hund[/trn][/m]
[m2][ex]to walk the dog – mit dem Hund spazieren gehen[/ex][/m]
[m2][i]see also:[/i] [ref]cat[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (21, CAST('[m1][b]grape[/b] [p]n[/p][/m]
[m2][trn]die Weintraube[/trn][/m]
[m2][ex]seedless grapes – kernlose Weintrauben[/ex][/m]
[m2][i]see also:[/i] [ref]wine[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (22, CAST('[m1][b]horse[/b] [p]n[/p][/m]
[m2][trn]das Pferd[/trn][/m]
[m2][ex]to ride a horse – ein Pferd reiten[/ex][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (23, CAST('[m1][b]juice[/b] [p]n[/p][/m]
[m2][trn]der Saft[/trn][/m]
[m2][ex]fresh juice – frischer Saft[/ex][/m]
[m2][i]see also:[/i] [ref]apple juice[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (24, CAST('[m1][b]lamp[/b] [p]n[/p][/m]
[m2][trn]die Lampe[/trn][/m]
[m2][ex]to switch on the lamp – die Lampe einschalten[/ex][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (25, CAST('[m1][b]lemon[/b] [p]n[/p][/m]
[m2][trn]die Zitrone[/trn][/m]
[m2][ex]tea with lemon – Tee mit Zitrone[/ex][/m]
[m2][i]see also:[/i] [ref]orange[/ref], [ref]tea[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (26, CAST('[m1][b]milk[/b] [p]n[/p][/m]
[m2][trn]die Milch[/trn][/m]
[m2][ex]a glass of milk – ein Glas Milch[/ex][/m]
[m2][i]see also:[/i] [ref]coffee[/ref], [ref]cow[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (27, CAST('[m1][b]month[/b] [p]n[/p][/m]
[m2][trn]der Monat[/trn][/m]
[m2][ex]next month – nächsten Monat[/ex][/m]
[m2][i]see also:[/i] [ref]week[/ref], [ref]year[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (28, CAST('[m1][b]morning[/b] [p]n[/p][/m]
[m2][trn]der Morgen, der Vormittag[/trn][/m]
[m2][ex]good morning – guten Morgen[/ex][/m]
[m2][i]see also:[/i] [ref]day[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (29, CAST('[m1][b]mouse[/b] [p]n[/p][/m]
[m2][trn]die Maus[/trn][/m]
[m2][ex]as quiet as a mouse – mucksmäuschenstill[/ex][/m]
[m2][i]plural: mice[/i][/m]
[m2][i]see also:[/i] [ref]cat[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (30, CAST('[m1][b]onion[/b] [p]n[/p][/m]
[m2][trn]die Zwiebel[/trn][/m]
[m2][ex]to chop an onion – eine Zwiebel hacken[/ex][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (31, CAST('[m1][b]orange[/b] [p]n[/p][/m]
[m2][trn]die Orange, die Apfelsine[/trn][/m]
[m2][ex]orange juice – der Orangensaft[/ex][/m]
[m2][i]also a colour: orange[/i][/m]
[m2][i]see also:[/i] [ref]lemon[/ref], [ref]juice[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (32, CAST('[m1][b]pea[/b] [p]n[/p][/m]
[m2][trn]die Erbse[/trn][/m]
[m2][ex]pea soup – die Erbsensuppe[/ex][/m]
[m2][i]see also:[/i] [ref]bean[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (33, CAST('[m1][b]pear[/b] [p]n[/p][/m]
[m2][trn]die Birne[/trn][/m]
[m2][ex]a ripe pear – eine reife Birne[/ex][/m]
[m2][i]see also:[/i] [ref]apple[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (34, CAST('[m1][b]plum[/b] [p]n[/p][/m]
[m2][trn]die Pflaume[/trn][/m]
[m2][ex]plum cake – der Pflaumenkuchen[/ex][/m]
[m2][i]see also:[/i] [ref]apricot[/ref], [ref]cherry[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (35, CAST('[m1][b]potato[/b] [p]n[/p][/m]
[m2][trn]die Kartoffel[/trn][/m]
[m2][ex]mashed potatoes – der Kartoffelbrei[/ex][/m]
[m2][i]plural: potatoes[/i][/m]
[m2][i]see also:[/i] [ref]carrot[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (36, CAST('[m1][b]rain[/b] [p]n[/p][/m]
[m2][trn]der Regen[/trn][/m]
[m2][ex]heavy rain – starker Regen[/ex][/m]
[m2][i]see also:[/i] [ref]cloud[/ref], [ref]storm[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (37, CAST('[m1][b]snow[/b] [p]n[/p][/m]
[m2][trn]der Schnee[/trn][/m]
[m2][ex]fresh snow – frischer Schnee[/ex][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (38, CAST('[m1][b]storm[/b] [p]n[/p][/m]
[m2][trn]der Sturm[/trn][/m]
[m2][ex]A storm is coming. – Ein Sturm zieht auf.[/ex][/m]
[m2][i]see also:[/i] [ref]wind[/ref], [ref]rain[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (39, CAST('[m1][b]strawberry[/b] [p]n[/p][/m]
[m2][trn]die Erdbeere[/trn][/m]
[m2][ex]strawberries and cream – Erdbeeren mit Sahne[/ex][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (40, CAST('[m1][b]sun[/b] [p]n[/p][/m]
[m2][trn]die Sonne[/trn][/m]
[m2][ex]in the sun – in der Sonne[/ex][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (41, CAST('[m1][b]table[/b] [p]n[/p][/m]
[m2][trn]der Tisch[/trn][/m]
[m2][ex]to lay the table – den Tisch decken[/ex][/m]
[m2][i]see also:[/i] [ref]chair[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (42, CAST('[m1][b]tea[/b] [p]n[/p][/m]
[m2][trn]der Tee[/trn][/m]
[m2][ex]green tea – grüner Tee[/ex][/m]
[m2][i]see also:[/i] [ref]coffee[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (43, CAST('[m1][b]water[/b] [p]n[/p][/m]
[m2][trn]das Wasser[/trn][/m]
[m2][ex]a glass of water – ein Glas Wasser[/ex][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (44, CAST('[m1][b]week[/b] [p]n[/p][/m]
[m2][trn]die Woche[/trn][/m]
[m2][ex]once a week – einmal pro Woche[/ex][/m]
[m2][i]see also:[/i] [ref]day[/ref], [ref]month[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (45, CAST('[m1][b]wind[/b] [p]n[/p][/m]
[m2][trn]der Wind[/trn][/m]
[m2][ex]a strong wind – ein starker Wind[/ex][/m]
[m2][i]see also:[/i] [ref]storm[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (46, CAST('[m1][b]wine[/b] [p]n[/p][/m]
[m2][trn]der Wein[/trn][/m]
[m2][ex]red wine – der Rotwein[/ex][/m]
[m2][i]see also:[/i] [ref]grape[/ref], [ref]beer[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (47, CAST('[m1][b]year[/b] [p]n[/p][/m]
[m2][trn]das Jahr[/trn][/m]
[m2][ex]happy new year – frohes neues Jahr[/ex][/m]
[m2][i]see also:[/i] [ref]month[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (48, CAST('[m1][b]Apfel[/b] [p]m[/p] [c](der; pl. Äpfel)[/c][/m]
[m2][trn]apple[/trn][/m]
[m2][ex]Der Apfel ist rot. – The apple is red.[/ex][/m]
[m2][i]siehe auch:[/i] [ref]Apfelsaft[/ref], [ref]Birne[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (49, CAST('[m1][b]Apfelsaft[/b] [p]m[/p] [c](der)[/c][/m]
[m2][trn]apple juice[/trn][/m]
[m2][ex]ein Glas Apfelsaft – a glass of apple juice[/ex][/m]
[m2][i]siehe auch:[/i] [ref]Apfel[/ref], [ref]Saft[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (50, CAST('[m1][b]Aprikose[/b] [p]f[/p] [c](die; pl. Aprikosen)[/c][/m]
[m2][trn]apricot[/trn][/m]
[m2][ex]Die Aprikose ist süß. – The apricot is sweet.[/ex][/m]
[m2][i]siehe auch:[/i] [ref]Pflaume[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (51, CAST('[m1][b]April[/b] [p]m[/p] [c](der)[/c][/m]
[m2][trn]April[/trn][/m]
[m2][ex]im April – in April[/ex][/m]
[m2][i]siehe auch:[/i] [ref]Monat[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (52, CAST('[m1][b]Banane[/b] [p]f[/p] [c](die; pl. Bananen)[/c][/m]
[m2][trn]banana[/trn][/m]
[m2][ex]Affen essen Bananen. – Monkeys eat bananas.[/ex][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (53, CAST('[m1][b]Bär[/b] [p]m[/p] [c](der; pl. Bären)[/c][/m]
[m2][trn]bear[/trn][/m]
[m2][ex]ein Braunbär – a brown bear[/ex][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (54, CAST('[m1][b]Bett[/b] [p]n[/p] [c](das; pl. Betten)[/c][/m]
[m2][trn]bed[/trn][/m]
[m2][ex]ins Bett gehen – to go to bed[/ex][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (55, CAST('[m1][b]Bier[/b] [p]n[/p] [c](das; pl. Biere)[/c][/m]
[m2][trn]beer[/trn][/m]
[m2][ex]ein kaltes Bier – a cold beer[/ex][/m]
[m2][i]siehe auch:[/i] [ref]Wein[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (56, CAST('[m1][b]Birne[/b] [p]f[/p] [c](die; pl. Birnen)[/c][/m]
[m2][trn]pear; light bulb[/trn][/m]
[m2][ex]Die Birne ist reif. – The pear is ripe.[/ex][/m]
[m2][i]siehe auch:[/i] [ref]Apfel[/ref], [ref]Lampe[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (57, CAST('[m1][b]Bohne[/b] [p]f[/p] [c](die; pl. Bohnen)[/c][/m]
[m2][trn]bean[/trn][/m]
[m2][ex]grüne Bohnen – green beans[/ex][/m]
[m2][i]siehe auch:[/i] [ref]Erbse[/ref], [ref]Kaffee[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (58, CAST('[m1][b]Erbse[/b] [p]f[/p] [c](die; pl. Erbsen)[/c][/m]
[m2][trn]pea[/trn][/m]
[m2][ex]die Erbsensuppe – pea soup[/ex][/m]
[m2][i]siehe auch:[/i] [ref]Bohne[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (59, CAST('[m1][b]Erdbeere[/b] [p]f[/p] [c](die; pl. Erdbeeren)[/c][/m]
[m2][trn]strawberry[/trn][/m]
[m2][ex]Erdbeeren mit Sahne – strawberries and cream[/ex][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (60, CAST('[m1][b]Hund[/b] [p]m[/p] [c](der; pl. Hunde)[/c][/m]
[m2][trn]dog[/trn][/m]
[m2][ex]Der Hund bellt. – The dog is barking.[/ex][/m]
[m2][i]siehe auch:[/i] [ref]Katze[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (61, CAST('[m1][b]Jahr[/b] [p]n[/p] [c](das; pl. Jahre)[/c][/m]
[m2][trn]year[/trn][/m]
[m2][ex]frohes neues Jahr – happy new year[/ex][/m]
[m2][i]siehe auch:[/i] [ref]Monat[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (62, CAST('[m1][b]Kaffee[/b] [p]m[/p] [c](der)[/c][/m]
[m2][trn]coffee[/trn][/m]
[m2][ex]eine Tasse Kaffee – a cup of coffee[/ex][/m]
[m2][i]siehe auch:[/i] [ref]Tee[/ref], [ref]Milch[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (63, CAST('[m1][b]Karotte[/b] [p]f[/p] [c](die; pl. Karotten)[/c][/m]
[m2][trn]carrot[/trn][/m]
[m2][ex]Hasen mögen Karotten. – Rabbits like carrots.[/ex][/m]
[m2][i]siehe auch:[/i] [ref]Kartoffel[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (64, CAST('[m1][b]Kartoffel[/b] [p]f[/p] [c](die; pl. Kartoffeln)[/c][/m]
[m2][trn]potato[/trn][/m]
[m2][ex]Kartoffeln schälen – to peel potatoes[/ex][/m]
[m2][i]siehe auch:[/i] [ref]Karotte[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (65, CAST('[m1][b]Katze[/b] [p]f[/p] [c](die; pl. Katzen)[/c][/m]
[m2][trn]cat[/trn][/m]
[m2][ex]Die Katze schläft. – The cat is sleeping.[/ex][/m]
[m2][i]siehe auch:[/i] [ref]Hund[/ref], [ref]Maus[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (66, CAST('[m1][b]Kirsche[/b] [p]f[/p] [c](die; pl. Kirschen)[/c][/m]
[m2][trn]cherry[/trn][/m]
[m2][ex]Die Kirschen sind reif. – The cherries are ripe.[/ex][/m]
[m2][i]siehe auch:[/i] [ref]Pflaume[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (67, CAST('[m1][b]Kohl[/b] [p]m[/p] [c](der)[/c][/m]
[m2][trn]cabbage[/trn][/m]
[m2][ex]der Rotkohl – red cabbage[/ex][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (68, CAST('[m1][b]Kuh[/b] [p]f[/p] [c](die; pl. Kühe)[/c][/m]
[m2][trn]cow[/trn][/m]
[m2][ex]Die Kuh steht auf der Weide. – The cow is standing in the meadow.[/ex][/m]
[m2][i]siehe auch:[/i] [ref]Milch[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (69, CAST('[m1][b]Lampe[/b] [p]f[/p] [c](die; pl. Lampen)[/c][/m]
[m2][trn]lamp[/trn][/m]
[m2][ex]die Lampe einschalten – to switch on the lamp[/ex][/m]
[m2][i]siehe auch:[/i] [ref]Birne[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (70, CAST('[m1][b]Maus[/b] [p]f[/p] [c](die; pl. Mäuse)[/c][/m]
[m2][trn]mouse[/trn][/m]
[m2][ex]Die Katze fängt eine Maus. – The cat catches a mouse.[/ex][/m]
[m2][i]siehe auch:[/i] [ref]Katze[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (71, CAST('[m1][b]Milch[/b] [p]f[/p] [c](die)[/c][/m]
[m2][trn]milk[/trn][/m]
[m2][ex]Die Kuh gibt Milch. – The cow gives milk.[/ex][/m]
[m2][i]siehe auch:[/i] [ref]Kuh[/ref], [ref]Kaffee[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (72, CAST('[m1][b]Monat[/b] [p]m[/p] [c](der; pl. Monate)[/c][/m]
[m2][trn]month[/trn][/m]
[m2][ex]nächsten Monat – next month[/ex][/m]
[m2][i]siehe auch:[/i] [ref]Woche[/ref], [ref]Jahr[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (73, CAST('[m1][b]Morgen[/b] [p]m[/p] [c](der)[/c][/m]
[m2][trn]morning[/trn][/m]
[m2][ex]guten Morgen – good morning[/ex][/m]
[m2][i]siehe auch:[/i] [ref]Tag[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (74, CAST('[m1][b]Orange[/b] [p]f[/p] [c](die; pl. Orangen)[/c][/m]
[m2][trn]orange[/trn][/m]
[m2][ex]Ich presse eine Orange aus. – I squeeze an orange.[/ex][/m]
[m2][i]siehe auch:[/i] [ref]Zitrone[/ref], [ref]Saft[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (75, CAST('[m1][b]Pferd[/b] [p]n[/p] [c](das; pl. Pferde)[/c][/m]
[m2][trn]horse[/trn][/m]
[m2][ex]ein Pferd reiten – to ride a horse[/ex][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (76, CAST('[m1][b]Pflaume[/b] [p]f[/p] [c](die; pl. Pflaumen)[/c][/m]
[m2][trn]plum[/trn][/m]
[m2][ex]der Pflaumenkuchen – plum cake[/ex][/m]
[m2][i]siehe auch:[/i] [ref]Aprikose[/ref], [ref]Kirsche[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (77, CAST('[m1][b]Regen[/b] [p]m[/p] [c](der)[/c][/m]
[m2][trn]rain[/trn][/m]
[m2][ex]starker Regen – heavy rain[/ex][/m]
[m2][i]siehe auch:[/i] [ref]Wolke[/ref], [ref]Sturm[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (78, CAST('[m1][b]Saft[/b] [p]m[/p] [c](der; pl. Säfte)[/c][/m]
[m2][trn]juice[/trn][/m]
[m2][ex]frischer Saft – fresh juice[/ex][/m]
[m2][i]siehe auch:[/i] [ref]Apfelsaft[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (79, CAST('[m1][b]Schnee[/b] [p]m[/p] [c](der)[/c][/m]
[m2][trn]snow[/trn][/m]
[m2][ex]frischer Schnee – fresh snow[/ex][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (80, CAST('[m1][b]Sonne[/b] [p]f[/p] [c](die)[/c][/m]
[m2][trn]sun[/trn][/m]
[m2][ex]in der Sonne – in the sun[/ex][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (81, CAST('[m1][b]Stuhl[/b] [p]m[/p] [c](der; pl. Stühle)[/c][/m]
[m2][trn]chair[/trn][/m]
[m2][ex]ein Holzstuhl – a wooden chair[/ex][/m]
[m2][i]siehe auch:[/i] [ref]Tisch[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (82, CAST('[m1][b]Sturm[/b] [p]m[/p] [c](der; pl. Stürme)[/c][/m]
[m2][trn]storm[/trn][/m]
[m2][ex]Ein Sturm zieht auf. – A storm is coming.[/ex][/m]
[m2][i]siehe auch:[/i] [ref]Wind[/ref], [ref]Regen[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (83, CAST('[m1][b]Tag[/b] [p]m[/p] [c](der; pl. Tage)[/c][/m]
[m2][trn]day[/trn][/m]
[m2][ex]jeden Tag – every day[/ex][/m]
[m2][i]siehe auch:[/i] [ref]Woche[/ref], [ref]Morgen[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (84, CAST('[m1][b]Tee[/b] [p]m[/p] [c](der; pl. Tees)[/c][/m]
[m2][trn]tea[/trn][/m]
[m2][ex]grüner Tee – green tea[/ex][/m]
[m2][i]siehe auch:[/i] [ref]Kaffee[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (85, CAST('[m1][b]Tisch[/b] [p]m[/p] [c](der; pl. Tische)[/c][/m]
[m2][trn]table[/trn][/m]
[m2][ex]den Tisch decken – to lay the table[/ex][/m]
[m2][i]siehe auch:[/i] [ref]Stuhl[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (86, CAST('[m1][b]Vogel[/b] [p]m[/p] [c](der; pl. Vögel)[/c][/m]
[m2][trn]bird[/trn][/m]
[m2][ex]Der Vogel singt. – The bird is singing.[/ex][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (87, CAST('[m1][b]Wasser[/b] [p]n[/p] [c](das)[/c][/m]
[m2][trn]water[/trn][/m]
[m2][ex]ein Glas Wasser – a glass of water[/ex][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (88, CAST('[m1][b]Wein[/b] [p]m[/p] [c](der; pl. Weine)[/c][/m]
[m2][trn]wine[/trn][/m]
[m2][ex]der Rotwein – red wine[/ex][/m]
[m2][i]siehe auch:[/i] [ref]Weintraube[/ref], [ref]Bier[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (89, CAST('[m1][b]Weintraube[/b] [p]f[/p] [c](die; pl. Weintrauben)[/c][/m]
[m2][trn]grape[/trn][/m]
[m2][ex]kernlose Weintrauben – seedless grapes[/ex][/m]
[m2][i]siehe auch:[/i] [ref]Wein[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (90, CAST('[m1][b]Wind[/b] [p]m[/p] [c](der; pl. Winde)[/c][/m]
[m2][trn]wind[/trn][/m]
[m2][ex]ein starker Wind – a strong wind[/ex][/m]
[m2][i]siehe auch:[/i] [ref]Sturm[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (91, CAST('[m1][b]Woche[/b] [p]f[/p] [c](die; pl. Wochen)[/c][/m]
[m2][trn]week[/trn][/m]
[m2][ex]einmal pro Woche – once a week[/ex][/m]
[m2][i]siehe auch:[/i] [ref]Tag[/ref], [ref]Monat[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (92, CAST('[m1][b]Wolke[/b] [p]f[/p] [c](die; pl. Wolken)[/c][/m]
[m2][trn]cloud[/trn][/m]
[m2][ex]dunkle Wolken – dark clouds[/ex][/m]
[m2][i]siehe auch:[/i] [ref]Regen[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (93, CAST('[m1][b]Zitrone[/b] [p]f[/p] [c](die; pl. Zitronen)[/c][/m]
[m2][trn]lemon[/trn][/m]
[m2][ex]Tee mit Zitrone – tea with lemon[/ex][/m]
[m2][i]siehe auch:[/i] [ref]Orange[/ref], [ref]Tee[/ref][/m]' AS BLOB));
INSERT INTO items (i_id, i_body) VALUES (94, CAST('[m1][b]Zwiebel[/b] [p]f[/p] [c](die; pl. Zwiebeln)[/c][/m]
[m2][trn]onion[/trn][/m]
[m2][ex]eine Zwiebel hacken – to chop an onion[/ex][/m]' AS BLOB));

-- ---------------------------------------------------------------------------
-- Derived dictionary data
-- ---------------------------------------------------------------------------

-- Full-text index: the same ids and search keys as items_info.
INSERT INTO search_items (docid, search_i_id, i_title)
    SELECT ii_i_id, ii_i_id, ii_col_text_1 FROM items_info ORDER BY ii_i_id;
INSERT INTO search_items (search_items) VALUES ('optimize');

-- Folder and word counts of the categories.
UPDATE category SET c_f_count =
    (SELECT count(*) FROM category AS child WHERE child.c_p_id = category.c_id);
UPDATE category SET c_i_count =
    (SELECT count(*) FROM items_info JOIN category AS leaf ON leaf.c_id = ii_col_int_2
      WHERE leaf.c_id = category.c_id
         OR (leaf.c_index_1 > category.c_index_1 AND leaf.c_index_1 < category.c_index_2));

-- ===========================================================================
-- Triggers keeping items_info, items and search_items in step with the user
-- tables. They also run in the new file during the upgrade copy, which
-- inserts into items_from_user, favorite, bookmark_items, bookmarks,
-- history, note and edit in that order.
-- ===========================================================================

-- favorite → ii_fav
CREATE TRIGGER favorite_after_insert AFTER INSERT ON favorite
BEGIN
    UPDATE items_info SET ii_fav = 1 WHERE ii_i_id = NEW.f_i_id;
END;

CREATE TRIGGER favorite_after_delete AFTER DELETE ON favorite
BEGIN
    UPDATE items_info
       SET ii_fav = EXISTS (SELECT 1 FROM favorite WHERE f_i_id = items_info.ii_i_id)
     WHERE ii_i_id = OLD.f_i_id;
END;

CREATE TRIGGER favorite_after_update AFTER UPDATE OF f_i_id ON favorite
BEGIN
    UPDATE items_info
       SET ii_fav = EXISTS (SELECT 1 FROM favorite WHERE f_i_id = items_info.ii_i_id)
     WHERE ii_i_id IN (OLD.f_i_id, NEW.f_i_id);
END;

-- bookmark_items, bookmarks → ii_bm (count of bookmarks holding the word),
-- ii_bm_color (color of the bookmark it was added to last)
CREATE TRIGGER bookmark_items_after_insert AFTER INSERT ON bookmark_items
BEGIN
    UPDATE items_info
       SET ii_bm = (SELECT count(*) FROM bookmark_items JOIN bookmarks ON b_id = bi_b_id
                     WHERE bi_i_id = items_info.ii_i_id),
           ii_bm_color = COALESCE((SELECT b_color FROM bookmark_items JOIN bookmarks ON b_id = bi_b_id
                                    WHERE bi_i_id = items_info.ii_i_id
                                    ORDER BY bi_id DESC LIMIT 1), 0)
     WHERE ii_i_id = NEW.bi_i_id;
END;

CREATE TRIGGER bookmark_items_after_delete AFTER DELETE ON bookmark_items
BEGIN
    UPDATE items_info
       SET ii_bm = (SELECT count(*) FROM bookmark_items JOIN bookmarks ON b_id = bi_b_id
                     WHERE bi_i_id = items_info.ii_i_id),
           ii_bm_color = COALESCE((SELECT b_color FROM bookmark_items JOIN bookmarks ON b_id = bi_b_id
                                    WHERE bi_i_id = items_info.ii_i_id
                                    ORDER BY bi_id DESC LIMIT 1), 0)
     WHERE ii_i_id = OLD.bi_i_id;
END;

CREATE TRIGGER bookmark_items_after_update AFTER UPDATE ON bookmark_items
BEGIN
    UPDATE items_info
       SET ii_bm = (SELECT count(*) FROM bookmark_items JOIN bookmarks ON b_id = bi_b_id
                     WHERE bi_i_id = items_info.ii_i_id),
           ii_bm_color = COALESCE((SELECT b_color FROM bookmark_items JOIN bookmarks ON b_id = bi_b_id
                                    WHERE bi_i_id = items_info.ii_i_id
                                    ORDER BY bi_id DESC LIMIT 1), 0)
     WHERE ii_i_id IN (OLD.bi_i_id, NEW.bi_i_id);
END;

CREATE TRIGGER bookmarks_after_insert AFTER INSERT ON bookmarks
BEGIN
    UPDATE items_info
       SET ii_bm = (SELECT count(*) FROM bookmark_items JOIN bookmarks ON b_id = bi_b_id
                     WHERE bi_i_id = items_info.ii_i_id),
           ii_bm_color = COALESCE((SELECT b_color FROM bookmark_items JOIN bookmarks ON b_id = bi_b_id
                                    WHERE bi_i_id = items_info.ii_i_id
                                    ORDER BY bi_id DESC LIMIT 1), 0)
     WHERE ii_i_id IN (SELECT bi_i_id FROM bookmark_items WHERE bi_b_id = NEW.b_id);
END;

CREATE TRIGGER bookmarks_after_delete AFTER DELETE ON bookmarks
BEGIN
    UPDATE items_info
       SET ii_bm = (SELECT count(*) FROM bookmark_items JOIN bookmarks ON b_id = bi_b_id
                     WHERE bi_i_id = items_info.ii_i_id),
           ii_bm_color = COALESCE((SELECT b_color FROM bookmark_items JOIN bookmarks ON b_id = bi_b_id
                                    WHERE bi_i_id = items_info.ii_i_id
                                    ORDER BY bi_id DESC LIMIT 1), 0)
     WHERE ii_i_id IN (SELECT bi_i_id FROM bookmark_items WHERE bi_b_id = OLD.b_id);
END;

CREATE TRIGGER bookmarks_after_update AFTER UPDATE OF b_id, b_color ON bookmarks
BEGIN
    UPDATE items_info
       SET ii_bm = (SELECT count(*) FROM bookmark_items JOIN bookmarks ON b_id = bi_b_id
                     WHERE bi_i_id = items_info.ii_i_id),
           ii_bm_color = COALESCE((SELECT b_color FROM bookmark_items JOIN bookmarks ON b_id = bi_b_id
                                    WHERE bi_i_id = items_info.ii_i_id
                                    ORDER BY bi_id DESC LIMIT 1), 0)
     WHERE ii_i_id IN (SELECT bi_i_id FROM bookmark_items WHERE bi_b_id IN (OLD.b_id, NEW.b_id));
END;

-- note → ii_note
CREATE TRIGGER note_after_insert AFTER INSERT ON note
BEGIN
    UPDATE items_info SET ii_note = 1 WHERE ii_i_id = NEW.n_i_id;
END;

CREATE TRIGGER note_after_delete AFTER DELETE ON note
BEGIN
    UPDATE items_info
       SET ii_note = EXISTS (SELECT 1 FROM note WHERE n_i_id = items_info.ii_i_id)
     WHERE ii_i_id = OLD.n_i_id;
END;

CREATE TRIGGER note_after_update AFTER UPDATE OF n_i_id ON note
BEGIN
    UPDATE items_info
       SET ii_note = EXISTS (SELECT 1 FROM note WHERE n_i_id = items_info.ii_i_id)
     WHERE ii_i_id IN (OLD.n_i_id, NEW.n_i_id);
END;

-- edit → ii_edited (the app then reads the body from edit.e_desc)
CREATE TRIGGER edit_after_insert AFTER INSERT ON edit
BEGIN
    UPDATE items_info SET ii_edited = 1 WHERE ii_i_id = NEW.e_i_id;
END;

CREATE TRIGGER edit_after_delete AFTER DELETE ON edit
BEGIN
    UPDATE items_info
       SET ii_edited = EXISTS (SELECT 1 FROM edit WHERE e_i_id = items_info.ii_i_id)
     WHERE ii_i_id = OLD.e_i_id;
END;

CREATE TRIGGER edit_after_update AFTER UPDATE OF e_i_id ON edit
BEGIN
    UPDATE items_info
       SET ii_edited = EXISTS (SELECT 1 FROM edit WHERE e_i_id = items_info.ii_i_id)
     WHERE ii_i_id IN (OLD.e_i_id, NEW.e_i_id);
END;

-- items_from_user (DatabaseHelper.addItem) → items_info (ii_added = 1),
-- items, search_items. The flags are computed because during the upgrade
-- copy or an import other user rows may already name the id.
CREATE TRIGGER items_from_user_after_insert AFTER INSERT ON items_from_user
BEGIN
    INSERT INTO items_info (ii_i_id, ii_i_title, ii_col_text_1, ii_lang, ii_col_int_2,
                            ii_fav, ii_bm, ii_bm_color, ii_note, ii_edited, ii_added)
    VALUES (NEW.iu_i_id,
            NEW.iu_title,
            COALESCE(NEW.iu_s_title, lower(NEW.iu_title)),
            COALESCE(NEW.iu_lang, 0),
            NULL,
            EXISTS (SELECT 1 FROM favorite WHERE f_i_id = NEW.iu_i_id),
            (SELECT count(*) FROM bookmark_items JOIN bookmarks ON b_id = bi_b_id
              WHERE bi_i_id = NEW.iu_i_id),
            COALESCE((SELECT b_color FROM bookmark_items JOIN bookmarks ON b_id = bi_b_id
                       WHERE bi_i_id = NEW.iu_i_id ORDER BY bi_id DESC LIMIT 1), 0),
            EXISTS (SELECT 1 FROM note WHERE n_i_id = NEW.iu_i_id),
            EXISTS (SELECT 1 FROM edit WHERE e_i_id = NEW.iu_i_id),
            1);
    INSERT INTO items (i_id, i_body) VALUES (NEW.iu_i_id, NEW.iu_body);
    INSERT INTO search_items (docid, search_i_id, i_title)
    VALUES (NEW.iu_i_id, NEW.iu_i_id, COALESCE(NEW.iu_s_title, lower(NEW.iu_title)));
END;

CREATE TRIGGER items_from_user_after_update AFTER UPDATE ON items_from_user
WHEN OLD.iu_i_id = NEW.iu_i_id
BEGIN
    UPDATE items_info
       SET ii_i_title = NEW.iu_title,
           ii_col_text_1 = COALESCE(NEW.iu_s_title, lower(NEW.iu_title)),
           ii_lang = COALESCE(NEW.iu_lang, 0)
     WHERE ii_i_id = NEW.iu_i_id AND ii_added = 1;
    UPDATE items SET i_body = NEW.iu_body WHERE i_id = NEW.iu_i_id;
    UPDATE search_items SET i_title = COALESCE(NEW.iu_s_title, lower(NEW.iu_title))
     WHERE docid = NEW.iu_i_id;
END;

-- Removing the user's row removes the word (see items_info_after_delete).
CREATE TRIGGER items_from_user_after_delete AFTER DELETE ON items_from_user
BEGIN
    DELETE FROM items_info WHERE ii_i_id = OLD.iu_i_id AND ii_added = 1;
END;

-- DatabaseHelper.removeAddedItem deletes the items_info row: remove the
-- word's body, index entry and source row, and the user data attached to
-- the id, so that a later added word that gets the same id
-- (MAX(search_i_id) + 1) starts clean.
CREATE TRIGGER items_info_after_delete AFTER DELETE ON items_info
BEGIN
    DELETE FROM items WHERE i_id = OLD.ii_i_id;
    DELETE FROM search_items WHERE docid = OLD.ii_i_id;
    DELETE FROM items_from_user WHERE iu_i_id = OLD.ii_i_id;
    DELETE FROM favorite WHERE f_i_id = OLD.ii_i_id;
    DELETE FROM bookmark_items WHERE bi_i_id = OLD.ii_i_id;
    DELETE FROM note WHERE n_i_id = OLD.ii_i_id;
    DELETE FROM edit WHERE e_i_id = OLD.ii_i_id;
    DELETE FROM history WHERE hi_i_id = OLD.ii_i_id;
END;

COMMIT;
