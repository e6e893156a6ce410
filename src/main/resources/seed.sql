-- Seed rows of a new database.
INSERT INTO "GlobalConfig" ("CATEGORY", "PARAMETER", "PARAMVALUE", "DESCRIPTION") VALUES
  ('CLEANUP_TASK', 'CLEANUP_ERROR_LOG_LIMIT', '30', 'Days error-log rows other than errors are kept; negative: no clean-up'),
  ('ERRORLOG_CLEANUP_TASK', 'ERROR_RETAIN_DAYS', '90', 'Days error rows are kept; negative: kept for ever'),
  ('ERRORLOG_CLEANUP_TASK', 'BATCH_SIZE', '1000', 'Rows deleted a batch; 0: one delete; negative: 10000');
