-- The database schema: one place where each table, its keys and its references are described.
CREATE TABLE "GlobalConfig" (
  "GLOBALCONFIGID" BIGINT AUTO_INCREMENT PRIMARY KEY,
  "CATEGORY" VARCHAR(100) NOT NULL,
  "PARAMETER" VARCHAR(100) NOT NULL,
  "PARAMVALUE" VARCHAR(250),
  "DESCRIPTION" VARCHAR(250),
  UNIQUE ("CATEGORY", "PARAMETER")
);
