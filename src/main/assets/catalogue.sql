-- Invented sample catalogue: 4 sets, 22 cards. DatabaseHelper runs each statement (ending with ';'
-- at a line end) when it builds catalogue.db; lines starting with "--" are skipped.
-- extensions.format: 0 standard, 1 expanded, 2 unlimited. cards.rarity: 0 unknown, 1 rare,
-- 2 common, 3 uncommon, 4 ultra, 5 promo, 6 secret. cardtype_id and element ids as in CardQuery
-- (element 0 = none).

CREATE TABLE extensions (id INTEGER PRIMARY KEY, uid TEXT, name TEXT, name_eng TEXT, release_date TEXT, cards_count INTEGER, format INTEGER, generation TEXT);

CREATE TABLE names (id INTEGER PRIMARY KEY, name TEXT);

CREATE TABLE illustrators (id INTEGER PRIMARY KEY, name TEXT);

CREATE TABLE cards (id INTEGER PRIMARY KEY, number TEXT, name INTEGER, extension_id INTEGER, illustrator INTEGER, rarity INTEGER, cardtype_id INTEGER, element1_id INTEGER, element2_id INTEGER, health INTEGER, resistance TEXT, weakness TEXT, retreat TEXT);

INSERT INTO extensions (id, uid, name, name_eng, release_date, cards_count, format, generation) VALUES
(1, 'ash', 'Ashen Dawn', 'Ashen Dawn', '2016-02-05', 6, 2, 'First'),
(2, 'tde', 'Tidal Echoes', 'Tidal Echoes', '2016-08-12', 5, 1, 'First'),
(3, 'stw', 'Stormwake', 'Stormwake', '2017-03-10', 5, 1, 'Second'),
(4, 'cry', 'Crystal Hollow', 'Crystal Hollow', '2018-02-02', 6, 0, 'Second');

INSERT INTO names (id, name) VALUES
(1, 'Emberfox'),
(2, 'Emberfox Prime'),
(3, 'Young Emberfox'),
(4, 'Old Emberfoxling'),
(5, 'Puddlewhisk'),
(6, 'Puddlewhisk Tide'),
(7, 'Mossback'),
(8, 'Mossback Elder'),
(9, 'Gritmole'),
(10, 'Voltwing'),
(11, 'Gale Kite'),
(12, 'Shardling'),
(13, 'Crystal Warden'),
(14, 'Rift Drake'),
(15, 'Field Researcher'),
(16, 'Lantern Pack'),
(17, 'Misty Harbor'),
(18, 'Ember Energy'),
(19, 'Prism Shard Energy');

INSERT INTO illustrators (id, name) VALUES
(1, 'Mara Quill'),
(2, 'Teo Branwell'),
(3, 'Ivo Sandor'),
(4, 'Lumi Hart');

INSERT INTO cards (id, number, name, extension_id, illustrator, rarity, cardtype_id, element1_id, element2_id, health, resistance, weakness, retreat) VALUES
(1, '1', 3, 1, 1, 2, 1, 3, 0, 50, '0', '20', '1'),
(2, '2', 1, 1, 2, 3, 2, 3, 0, 90, '0', '20', '2'),
(3, '5', 5, 1, 3, 2, 1, 10, 0, 60, '0', '10', '1'),
(4, '9', 7, 1, 4, 2, 1, 2, 0, 70, '0', '30', '2'),
(5, '10', 15, 1, 1, 3, 6, 0, 0, 0, '0', '0', '0'),
(6, '12', 18, 1, 3, 2, 12, 3, 0, 0, '0', '0', '0'),
(7, '1', 6, 2, 3, 1, 2, 10, 0, 100, '0', '40', '2'),
(8, '3', 2, 2, 2, 4, 4, 3, 7, 170, '0', '40', '3'),
(9, '4', 10, 2, 4, 2, 1, 8, 0, 60, '20', '20', '1'),
(10, '8', 16, 2, 1, 2, 7, 0, 0, 0, '0', '0', '0'),
(11, '11', 9, 2, 2, 3, 1, 11, 0, 80, '0', '10', '2'),
(12, '2', 11, 3, 4, 2, 1, 1, 0, 70, '30', '20', '1'),
(13, '3', 1, 3, 1, 1, 2, 3, 0, 100, '0', '20', '2'),
(14, '6', 8, 3, 4, 1, 3, 2, 0, 150, '0', '30', '3'),
(15, '7', 17, 3, 3, 3, 9, 0, 0, 0, '0', '0', '0'),
(16, '12', 10, 3, 2, 6, 17, 8, 5, 190, '20', '20', '2'),
(17, '1', 12, 4, 3, 2, 1, 4, 0, 40, '0', '20', '1'),
(18, '2', 4, 4, 1, 3, 1, 3, 6, 70, '0', '20', '1'),
(19, '5', 13, 4, 4, 1, 2, 4, 5, 120, '20', '30', '2'),
(20, '8', 19, 4, 2, 3, 11, 0, 0, 0, '0', '0', '0'),
(21, '10', 3, 4, 2, 5, 1, 3, 0, 60, '0', '20', '1'),
(22, '11', 14, 4, 3, 4, 1, 9, 0, 130, '0', '20', '3');
