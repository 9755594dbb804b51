-- The service's tables. Dates are timestamps; a piezometer's water level is data type -1.

CREATE TABLE IF NOT EXISTS piezometer (
  id SERIAL PRIMARY KEY,
  code TEXT NOT NULL,
  name TEXT,
  bss_code TEXT,                 -- the other (old or new) BSS code of the piezometer
  altitude DOUBLE PRECISION      -- ground reference altitude (NGF)
);

CREATE TABLE IF NOT EXISTS piezometer_landmark (
  id_piezometer INT NOT NULL,
  start_date TIMESTAMP NOT NULL,
  end_date TIMESTAMP,
  height DOUBLE PRECISION NOT NULL -- NGF altitude of the point depths are measured from
);

CREATE TABLE IF NOT EXISTS piezometer_data_type (
  id INT PRIMARY KEY,
  label TEXT NOT NULL,
  unit TEXT
);

CREATE TABLE IF NOT EXISTS piezometer_measure (
  id_piezometer INT NOT NULL,
  data_type INT NOT NULL,
  date TIMESTAMP NOT NULL,
  depth DOUBLE PRECISION,        -- depth below the landmark
  ngf DOUBLE PRECISION,          -- landmark - depth
  initial_value DOUBLE PRECISION,
  PRIMARY KEY (id_piezometer, data_type, date)
);

CREATE TABLE IF NOT EXISTS piezometer_network_link (
  id_piezometer INT NOT NULL,
  id_network INT NOT NULL
);

CREATE TABLE IF NOT EXISTS station_threshold (
  code TEXT NOT NULL,
  station_type TEXT NOT NULL,
  name TEXT,
  value DOUBLE PRECISION,        -- NGF
  color TEXT,
  is_overrun_threshold TEXT
);

CREATE TABLE IF NOT EXISTS piezometer_chart_option (
  code TEXT NOT NULL,
  data_type INT,
  display_cote INT,
  min DOUBLE PRECISION,
  max DOUBLE PRECISION
);

CREATE TABLE IF NOT EXISTS station_measure_method (
  station_type TEXT NOT NULL,
  id_station INT NOT NULL,
  measure_mode INT,
  contributor INT
);

-- No row: forbidden; a row without station: all; rows with stations: those stations.
CREATE TABLE IF NOT EXISTS user_station (
  login TEXT NOT NULL,
  station_type TEXT NOT NULL,
  module TEXT NOT NULL,
  id_station INT
);

CREATE TABLE IF NOT EXISTS station_link (
  code TEXT NOT NULL,
  station_type BIGINT NOT NULL,
  linked_type BIGINT NOT NULL,
  linked_code TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS production_unit (id INT PRIMARY KEY, code TEXT);
CREATE TABLE IF NOT EXISTS distribution_unit (id INT PRIMARY KEY, code TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS installation (id INT PRIMARY KEY, code TEXT);

CREATE TABLE IF NOT EXISTS sieau_parameters (name TEXT PRIMARY KEY, value TEXT);

CREATE TABLE IF NOT EXISTS job_log (
  job_execution_id BIGINT NOT NULL,
  state TEXT NOT NULL,
  message TEXT,
  code TEXT,
  date TIMESTAMP NOT NULL
);

-- Stored indicators (IPS, thresholds) and the measures calculated by the IAEau models.
CREATE TABLE IF NOT EXISTS calculated_measure (
  id_station INT NOT NULL,
  station_type TEXT NOT NULL,
  id_measure INT NOT NULL,
  date TIMESTAMP NOT NULL,
  value DOUBLE PRECISION,
  min_value DOUBLE PRECISION,
  max_value DOUBLE PRECISION,
  quality INT,
  type_id INT,
  id_model INT,
  horizon INT,
  result_class INT,
  trend INT,
  comment TEXT,
  update_login TEXT,
  creation_date TIMESTAMP
);

CREATE TABLE IF NOT EXISTS iaeau_model (
  id_model SERIAL PRIMARY KEY,
  id_station INT NOT NULL,
  station_type TEXT NOT NULL,
  name TEXT,
  type_model TEXT,
  x6 INT,
  update_login TEXT,
  update_date TIMESTAMP
);

-- Campaigns, events and the diagnostic referential

-- A campaign of visits to piezometers; status 1: current, 2: completed.
CREATE TABLE IF NOT EXISTS piezometer_campaign (id SERIAL PRIMARY KEY, name TEXT NOT NULL, status INT, begin_date TIMESTAMP,
  end_date TIMESTAMP, comment TEXT);
CREATE TABLE IF NOT EXISTS piezometer_campaign_station (id_campaign INT NOT NULL, id_piezometer INT NOT NULL);

-- An event of a piezometer, numbered within it; campaign_code: the campaign it belongs to.
CREATE TABLE IF NOT EXISTS piezometer_event (id_piezometer INT NOT NULL, number INT NOT NULL, date TIMESTAMP NOT NULL, event_type TEXT,
  comment TEXT, campaign_code INT, to_close BOOLEAN, close_date TIMESTAMP, PRIMARY KEY (id_piezometer, number));

CREATE TABLE IF NOT EXISTS piezometer_diagnostic (code INT PRIMARY KEY, label TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS piezometer_diagnostic_material (code_diagnostic INT NOT NULL, material_type INT NOT NULL);
CREATE TABLE IF NOT EXISTS piezometer_diagnostic_event_type (code_diagnostic INT NOT NULL, event_type TEXT NOT NULL);
-- is_replacement: the solution replaces the material.
CREATE TABLE IF NOT EXISTS piezometer_solution (code INT PRIMARY KEY, label TEXT NOT NULL, is_replacement BOOLEAN NOT NULL DEFAULT FALSE);
CREATE TABLE IF NOT EXISTS piezometer_problem_solution (code_diagnostic INT NOT NULL, code_solution INT NOT NULL);

-- The actions of an event, deleted with it.
CREATE TABLE IF NOT EXISTS piezometer_event_action (id_piezometer INT NOT NULL, event_number INT NOT NULL,
  diagnostic INT NOT NULL REFERENCES piezometer_diagnostic, solution INT REFERENCES piezometer_solution, material_type INT, comment TEXT,
  FOREIGN KEY (id_piezometer, event_number) REFERENCES piezometer_event ON DELETE CASCADE);

-- Sample (manual) measures
CREATE TABLE IF NOT EXISTS piezometer_sample_measure (LIKE piezometer_measure INCLUDING ALL);
