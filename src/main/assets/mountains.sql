-- Mountain database of the peak finder, run once to build it.
-- The mountains are grouped into regions of one degree by one degree (rid "N47E011": 47-48 N, 11-12 E).
-- Each region has five reference points, its corners and its centre; a region is looked at when one of them is in range.

CREATE TABLE regions (rid TEXT NOT NULL, lon REAL NOT NULL, lat REAL NOT NULL);
CREATE TABLE mountains (rid TEXT NOT NULL, name TEXT NOT NULL, lat REAL NOT NULL, lon REAL NOT NULL, alt REAL NOT NULL);
CREATE INDEX mountains_rid ON mountains (rid);

INSERT INTO regions (rid, lon, lat) VALUES ('N46E010', 10, 46);
INSERT INTO regions (rid, lon, lat) VALUES ('N46E010', 11, 46);
INSERT INTO regions (rid, lon, lat) VALUES ('N46E010', 10, 47);
INSERT INTO regions (rid, lon, lat) VALUES ('N46E010', 11, 47);
INSERT INTO regions (rid, lon, lat) VALUES ('N46E010', 10.5, 46.5);
INSERT INTO regions (rid, lon, lat) VALUES ('N46E011', 11, 46);
INSERT INTO regions (rid, lon, lat) VALUES ('N46E011', 12, 46);
INSERT INTO regions (rid, lon, lat) VALUES ('N46E011', 11, 47);
INSERT INTO regions (rid, lon, lat) VALUES ('N46E011', 12, 47);
INSERT INTO regions (rid, lon, lat) VALUES ('N46E011', 11.5, 46.5);
INSERT INTO regions (rid, lon, lat) VALUES ('N47E010', 10, 47);
INSERT INTO regions (rid, lon, lat) VALUES ('N47E010', 11, 47);
INSERT INTO regions (rid, lon, lat) VALUES ('N47E010', 10, 48);
INSERT INTO regions (rid, lon, lat) VALUES ('N47E010', 11, 48);
INSERT INTO regions (rid, lon, lat) VALUES ('N47E010', 10.5, 47.5);
INSERT INTO regions (rid, lon, lat) VALUES ('N47E011', 11, 47);
INSERT INTO regions (rid, lon, lat) VALUES ('N47E011', 12, 47);
INSERT INTO regions (rid, lon, lat) VALUES ('N47E011', 11, 48);
INSERT INTO regions (rid, lon, lat) VALUES ('N47E011', 12, 48);
INSERT INTO regions (rid, lon, lat) VALUES ('N47E011', 11.5, 47.5);
INSERT INTO regions (rid, lon, lat) VALUES ('N47E012', 12, 47);
INSERT INTO regions (rid, lon, lat) VALUES ('N47E012', 13, 47);
INSERT INTO regions (rid, lon, lat) VALUES ('N47E012', 12, 48);
INSERT INTO regions (rid, lon, lat) VALUES ('N47E012', 13, 48);
INSERT INTO regions (rid, lon, lat) VALUES ('N47E012', 12.5, 47.5);

INSERT INTO mountains (rid, name, lat, lon, alt) VALUES ('N46E010', 'Wildspitze', 46.8853, 10.8675, 3768);
INSERT INTO mountains (rid, name, lat, lon, alt) VALUES ('N46E010', 'Weißkugel', 46.7975, 10.7272, 3739);
INSERT INTO mountains (rid, name, lat, lon, alt) VALUES ('N46E011', 'Hochfeiler', 46.9728, 11.7269, 3509);
INSERT INTO mountains (rid, name, lat, lon, alt) VALUES ('N46E011', 'Zuckerhütl', 46.9656, 11.1528, 3507);
INSERT INTO mountains (rid, name, lat, lon, alt) VALUES ('N46E011', 'Wilder Freiger', 46.9811, 11.2256, 3418);
INSERT INTO mountains (rid, name, lat, lon, alt) VALUES ('N47E010', 'Parseierspitze', 47.1736, 10.4808, 3036);
INSERT INTO mountains (rid, name, lat, lon, alt) VALUES ('N47E010', 'Acherkogel', 47.1983, 10.9550, 3008);
INSERT INTO mountains (rid, name, lat, lon, alt) VALUES ('N47E010', 'Zugspitze', 47.4211, 10.9853, 2962);
INSERT INTO mountains (rid, name, lat, lon, alt) VALUES ('N47E011', 'Olperer', 47.0553, 11.6633, 3476);
INSERT INTO mountains (rid, name, lat, lon, alt) VALUES ('N47E011', 'Habicht', 47.0436, 11.2872, 3277);
INSERT INTO mountains (rid, name, lat, lon, alt) VALUES ('N47E011', 'Birkkarspitze', 47.4114, 11.4375, 2749);
INSERT INTO mountains (rid, name, lat, lon, alt) VALUES ('N47E011', 'Großer Bettelwurf', 47.3514, 11.5325, 2726);
INSERT INTO mountains (rid, name, lat, lon, alt) VALUES ('N47E011', 'Serles', 47.1225, 11.3778, 2718);
INSERT INTO mountains (rid, name, lat, lon, alt) VALUES ('N47E011', 'Glungezer', 47.2122, 11.5289, 2677);
INSERT INTO mountains (rid, name, lat, lon, alt) VALUES ('N47E011', 'Hohe Munde', 47.3550, 11.0969, 2662);
INSERT INTO mountains (rid, name, lat, lon, alt) VALUES ('N47E011', 'Hintere Brandjochspitze', 47.2997, 11.3389, 2599);
INSERT INTO mountains (rid, name, lat, lon, alt) VALUES ('N47E011', 'Lamsenspitze', 47.4003, 11.6244, 2508);
INSERT INTO mountains (rid, name, lat, lon, alt) VALUES ('N47E011', 'Rumer Spitze', 47.3050, 11.4567, 2454);
INSERT INTO mountains (rid, name, lat, lon, alt) VALUES ('N47E011', 'Nockspitze', 47.1908, 11.3272, 2404);
INSERT INTO mountains (rid, name, lat, lon, alt) VALUES ('N47E011', 'Kellerjoch', 47.3158, 11.7447, 2344);
INSERT INTO mountains (rid, name, lat, lon, alt) VALUES ('N47E011', 'Hafelekarspitze', 47.3125, 11.3847, 2334);
INSERT INTO mountains (rid, name, lat, lon, alt) VALUES ('N47E011', 'Hochiss', 47.4622, 11.7833, 2299);
INSERT INTO mountains (rid, name, lat, lon, alt) VALUES ('N47E011', 'Patscherkofel', 47.2089, 11.4606, 2246);
INSERT INTO mountains (rid, name, lat, lon, alt) VALUES ('N47E012', 'Großglockner', 47.0742, 12.6942, 3798);
INSERT INTO mountains (rid, name, lat, lon, alt) VALUES ('N47E012', 'Großvenediger', 47.1092, 12.3461, 3657);
INSERT INTO mountains (rid, name, lat, lon, alt) VALUES ('N47E012', 'Reichenspitze', 47.1528, 12.1097, 3303);
INSERT INTO mountains (rid, name, lat, lon, alt) VALUES ('N47E012', 'Kitzsteinhorn', 47.1883, 12.6875, 3203);
INSERT INTO mountains (rid, name, lat, lon, alt) VALUES ('N47E012', 'Ellmauer Halt', 47.5633, 12.3036, 2344);
