CREATE TABLE IF NOT EXISTS vc_info (
   hostname VARCHAR(255) PRIMARY KEY,
   port INT,
   username VARCHAR(255),
   password VARCHAR(255),
   thumbprint VARCHAR(255),
   uuid VARCHAR(255),
   management BOOLEAN
);

CREATE TABLE IF NOT EXISTS cluster (
   name VARCHAR(255) PRIMARY KEY,
   status VARCHAR(32) NOT NULL,
   spec CLOB NOT NULL
);
