CREATE DATABASE IF NOT EXISTS common_schema;
USE common_schema;

CREATE TABLE IF NOT EXISTS account (
    phone1 VARCHAR(20),
    fname VARCHAR(50),
    lname VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS app_user (
    phone VARCHAR(20),
    fname VARCHAR(50),
    lname VARCHAR(50),
    device_id VARCHAR(100),
    device_name VARCHAR(100),
    fcm_token VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS phone_detail (
    phone VARCHAR(20) PRIMARY KEY,
    otp VARCHAR(6),
    pin VARCHAR(20),
    rphone VARCHAR(20),
    verphone CHAR(1),
    email VARCHAR(100),
    veremail CHAR(1)
);
