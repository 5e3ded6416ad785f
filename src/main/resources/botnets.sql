-- Schema for EventShrubs: the botnets database and the addr_blocklist table its queries read.
CREATE DATABASE IF NOT EXISTS botnets;
USE botnets;

CREATE TABLE IF NOT EXISTS addr_blocklist (
    ipv4      INT UNSIGNED NOT NULL,
    timestamp DATETIME NOT NULL,
    deleted   DATETIME,
    asn       INT UNSIGNED,
    issue     INT,
    source    VARCHAR(32)
);
