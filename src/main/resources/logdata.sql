-- The logging database that InsertionThread writes into (Oracle syntax).
CREATE SEQUENCE IF NOT EXISTS log_seq;

CREATE TABLE IF NOT EXISTS LOGDATA (
    system_id       VARCHAR2(255),
    service_nm      VARCHAR2(255),
    method_nm       VARCHAR2(255),
    create_ts       TIMESTAMP,
    user_nm         VARCHAR2(255),
    transaction_id  VARCHAR2(64),
    parent_trans_id VARCHAR2(64),
    event_type_cd   VARCHAR2(255),
    message_txt     VARCHAR2(254),
    log_id          NUMBER(19) PRIMARY KEY,
    payload         BLOB
);
