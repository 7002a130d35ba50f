-- Tables of the database store (DatabaseConfigurationService), for PostgreSQL.
-- kv_value holds the first 1998 characters of a value and kv_value_long all of it.
create table esco_config_key_value (
	kv_key varchar(255) primary key,
	kv_value varchar(1998),
	kv_value_long text
);

-- expire_date holds a day as yyyy-MM-dd text.
create table esco_config_user (
	username varchar(255) primary key,
	password varchar(255),
	salt varchar(255),
	enabled boolean,
	expire_date varchar(10),
	max_calls_per_minute integer
);

create table esco_config_listeners (
	l_url varchar(2000)
);
