-- The bundled schedule data: a small made-up network of three routes.
-- make-utadata.sh turns this file into src/main/assets/utadata.mp3 (a ZIP holding the SQLite
-- file "utadata"). The version below must equal the string resource database_version.

CREATE TABLE android_metadata (locale TEXT, version TEXT);
INSERT INTO android_metadata VALUES ('en_US', '1');

CREATE TABLE routes (route_id INTEGER, route_short_name TEXT, route_long_name TEXT);
INSERT INTO routes VALUES (1, '7', 'Main Street'), (2, '12', 'Center Street'), (3, '460', 'Bountiful Loop');

-- Shape points; seq is a number, so 10 sorts after 9. Rows are stored out of order on purpose.
CREATE TABLE route_shapes (route_short_name TEXT, route_pt_seq INTEGER, route_pt_lat REAL, route_pt_lon REAL);
INSERT INTO route_shapes VALUES
  ('7', 3, 40.870, -111.880), ('7', 1, 40.840, -111.880), ('7', 2, 40.855, -111.881),
  ('7', 5, 40.900, -111.880), ('7', 4, 40.885, -111.879),
  ('12', 2, 40.870, -111.880), ('12', 1, 40.870, -111.900), ('12', 3, 40.871, -111.860),
  ('12', 4, 40.870, -111.840),
  ('460', 1, 40.880, -111.870), ('460', 2, 40.890, -111.860), ('460', 3, 40.880, -111.850),
  ('460', 4, 40.870, -111.855), ('460', 5, 40.872, -111.866), ('460', 6, 40.876, -111.869),
  ('460', 7, 40.878, -111.870), ('460', 8, 40.879, -111.870), ('460', 9, 40.8795, -111.870),
  ('460', 10, 40.880, -111.870);

CREATE TABLE stops (stop_id TEXT, stop_name TEXT);
-- One row for each stop on each route; _id is the stop's stop_id. Central Station serves 7 and 12.
CREATE TABLE stop_list (_id TEXT, stop_name TEXT, stop_desc TEXT, stop_lat REAL, stop_lon REAL, route_short_name TEXT);
-- seq: the stop's place along the route in direction 0 (a helper, dropped at the end)
CREATE TABLE stop_seq (stop_id TEXT, route_short_name TEXT, seq INTEGER);
INSERT INTO stop_list VALUES
  ('101', 'Main St & 500 S', 'Main Street at 500 South', 40.840, -111.880, '7'),
  ('102', 'Main St & 250 S', 'Main Street at 250 South', 40.855, -111.881, '7'),
  ('1000', 'Central Station', 'Main Street at Center Street', 40.870, -111.880, '7'),
  ('103', 'Main St & 250 N', 'Main Street at 250 North', 40.885, -111.879, '7'),
  ('104', 'Main St & 500 N', 'Main Street at 500 North', 40.900, -111.880, '7'),
  ('201', 'Center St & 1000 W', 'Center Street at 1000 West', 40.870, -111.900, '12'),
  ('1000', 'Central Station', 'Main Street at Center Street', 40.870, -111.880, '12'),
  ('202', 'Center St & 1000 E', 'Center Street at 1000 East', 40.871, -111.860, '12'),
  ('203', 'Center St & 2000 E', 'Center Street at 2000 East', 40.870, -111.840, '12'),
  ('301', 'Bountiful Park', 'Loop start at the park', 40.880, -111.870, '460'),
  ('302', 'Hillside Dr', 'Hillside Drive at 1300 East', 40.890, -111.860, '460'),
  ('303', 'Orchard Dr', 'Orchard Drive at 1800 East', 40.880, -111.850, '460');
INSERT INTO stop_seq VALUES ('101', '7', 0), ('102', '7', 1), ('1000', '7', 2), ('103', '7', 3), ('104', '7', 4),
  ('201', '12', 0), ('1000', '12', 1), ('202', '12', 2), ('203', '12', 3),
  ('301', '460', 0), ('302', '460', 1), ('303', '460', 2);
INSERT INTO stops SELECT DISTINCT _id, stop_name FROM stop_list;

-- Regular service every day of the week: WKDY Monday to Friday, SAT, SUN ('0' is Sunday, as
-- strftime('%w') gives it).
CREATE TABLE calendar_exp (service_id TEXT, day_of_week TEXT, route_short_name TEXT);
INSERT INTO calendar_exp
  SELECT s.service_id, d.day, r.route_short_name FROM routes r,
    (SELECT 'WKDY' service_id, '1' day UNION ALL SELECT 'WKDY', '2' UNION ALL SELECT 'WKDY', '3'
     UNION ALL SELECT 'WKDY', '4' UNION ALL SELECT 'WKDY', '5' UNION ALL SELECT 'SAT', '6'
     UNION ALL SELECT 'SUN', '0') d,
    (SELECT 'WKDY' service_id UNION ALL SELECT 'SAT' UNION ALL SELECT 'SUN') s
  WHERE s.service_id = d.service_id;

-- Exceptions: Christmas 2028 (a Monday) swaps weekday service for the holiday service HOL;
-- New Year's Day 2029 (a Monday) has weekday service removed and nothing added.
CREATE TABLE calendar_dates (service_id TEXT, date TEXT, exception_type TEXT);
INSERT INTO calendar_dates VALUES ('WKDY', '20281225', '2'), ('HOL', '20281225', '1'),
  ('WKDY', '20290101', '2');

-- Trips leave their first stop every 30 minutes from 5:00 to 23:30 on regular service (every
-- hour from 8:00 to 18:00 on HOL), in both directions but on the loop 460, which runs one way
-- only. trip_start (a helper, dropped at the end)
-- keeps each trip's first departure in minutes after midnight.
CREATE TABLE trip_start (trip_id TEXT, route_id INTEGER, route_short_name TEXT, service_id TEXT, direction_id TEXT, m INTEGER);
WITH RECURSIVE minutes(m) AS (SELECT 300 UNION ALL SELECT m + 30 FROM minutes WHERE m < 1410),
  services(service_id, first, last, step) AS (SELECT 'WKDY', 300, 1410, 30 UNION ALL
    SELECT 'SAT', 300, 1410, 30 UNION ALL SELECT 'SUN', 300, 1410, 30 UNION ALL SELECT 'HOL', 480, 1080, 60),
  dirs(d) AS (SELECT '0' UNION ALL SELECT '1')
INSERT INTO trip_start
  SELECT r.route_short_name || '-' || s.service_id || '-' || d.d || '-' || m.m, r.route_id, r.route_short_name,
    s.service_id, d.d, m.m
  FROM routes r, services s, dirs d, minutes m
  WHERE m.m BETWEEN s.first AND s.last AND (m.m - s.first) % s.step = 0
    AND (d.d = '0' OR r.route_short_name <> '460');

-- Direction 0 runs along stop_seq and heads for its last stop; direction 1 runs back.
CREATE TABLE trips (trip_id TEXT, route_id INTEGER, service_id TEXT, direction_id TEXT, trip_headsign TEXT);
INSERT INTO trips
  SELECT t.trip_id, t.route_id, t.service_id, t.direction_id,
    (CASE t.service_id WHEN 'HOL' THEN 'Holiday to ' ELSE 'To ' END) || (SELECT sl.stop_name
      FROM stop_seq q JOIN stops sl ON sl.stop_id = q.stop_id WHERE q.route_short_name = t.route_short_name
      AND q.seq = CASE t.direction_id WHEN '0' THEN (SELECT max(seq) FROM stop_seq x
        WHERE x.route_short_name = t.route_short_name) ELSE 0 END)
  FROM trip_start t;

-- Each stop is 4 minutes after the one before it; times are H:MM:SS, with no leading zero
-- before 10:00.
CREATE TABLE stop_times (trip_id TEXT, stop_id TEXT, departure_time TEXT);
INSERT INTO stop_times
  SELECT t.trip_id, q.stop_id, printf('%d:%02d:00', (t.m + 4 * q.k) / 60, (t.m + 4 * q.k) % 60)
  FROM trip_start t JOIN (SELECT s.stop_id, s.route_short_name, s.seq k, '0' direction_id FROM stop_seq s
      UNION ALL SELECT s.stop_id, s.route_short_name,
        (SELECT max(seq) FROM stop_seq x WHERE x.route_short_name = s.route_short_name) - s.seq, '1'
      FROM stop_seq s) q
    ON q.route_short_name = t.route_short_name AND q.direction_id = t.direction_id;

DROP TABLE trip_start;
DROP TABLE stop_seq;
