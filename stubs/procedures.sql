-- Stands in for the Oracle procedures that the example and the tests call: PostgreSQL functions,
-- loaded by start-db.sh.

CREATE TABLE note (id serial PRIMARY KEY, text varchar NOT NULL);

-- IN, OUT and IN/OUT values.
CREATE FUNCTION sp_greet(IN i_name varchar, OUT o_greeting varchar, INOUT io_visits bigint) AS $$
BEGIN
    o_greeting := 'Hello, ' || i_name;
    io_visits := io_visits + 1;
END $$ LANGUAGE plpgsql;

-- A result set.
CREATE FUNCTION sp_items(IN i_size integer) RETURNS TABLE (item_id bigint, item_name varchar) AS $$
    SELECT n, 'item ' || n FROM generate_series(1, i_size) AS n;
$$ LANGUAGE sql;

-- A REF CURSOR OUT value.
CREATE FUNCTION sp_items_cursor(IN i_size integer, OUT o_items refcursor) AS $$
BEGIN
    OPEN o_items FOR SELECT item_id, item_name FROM sp_items(i_size);
END $$ LANGUAGE plpgsql;

-- An ARRAY OUT value.
CREATE FUNCTION sp_squares(IN i_size integer, OUT o_squares integer[]) AS $$
    SELECT array_agg(n * n ORDER BY n) FROM generate_series(1, i_size) AS n;
$$ LANGUAGE sql;

-- A function's return code.
CREATE FUNCTION sp_square(IN i_value integer) RETURNS integer AS $$
    SELECT i_value * i_value;
$$ LANGUAGE sql;

-- Writes a row, for transactions.
CREATE FUNCTION sp_add_note(IN i_text varchar, OUT o_count bigint) AS $$
    INSERT INTO note (text) VALUES (i_text);
    SELECT count(*) FROM note WHERE text = i_text;
$$ LANGUAGE sql;

-- The database that ran the call, for the data source map.
CREATE FUNCTION sp_database(OUT o_name varchar) AS $$
    SELECT current_database()::varchar;
$$ LANGUAGE sql;

-- Rows that fail while they are read: the PostgreSQL driver cannot read a money value of 1,000 or
-- more, so the second row fails.
CREATE FUNCTION sp_amounts(IN i_size integer) RETURNS TABLE (item_id bigint, item_name money) AS $$
    SELECT n, (n * 600)::money FROM generate_series(1, i_size) AS n;
$$ LANGUAGE sql;

CREATE FUNCTION sp_amounts_cursor(IN i_size integer, OUT o_items refcursor) AS $$
BEGIN
    OPEN o_items FOR SELECT item_id, item_name FROM sp_amounts(i_size);
END $$ LANGUAGE plpgsql;
