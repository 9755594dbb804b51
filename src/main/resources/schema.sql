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

-- Sample (manual) measures
CREATE TABLE IF NOT EXISTS piezometer_sample_measure (LIKE piezometer_measure INCLUDING ALL);
