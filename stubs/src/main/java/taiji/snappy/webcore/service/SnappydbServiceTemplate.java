/*
 * Stand-in for the host framework's class taiji.snappy.webcore.service.SnappydbServiceTemplate: the data
 * template that services extend. It runs a plug-in's named SQL and table operations on the database
 * that the host hands in. "authdb.authUser.query" is the statement "authUser.query" of the classpath
 * file authdb.properties; "authdb.authUser" is the table whose name and key that file gives under
 * "authUser.table" and "authUser.key". Values are always bound as parameters.
 */
package taiji.snappy.webcore.service;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.AbstractSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.JdbcUtils;

import taiji.snappy.db.DataObject;
import taiji.snappy.db.Result;
import taiji.snappy.db.model.Expression;
import taiji.snappy.web.pagination.WebPagination;

public class SnappydbServiceTemplate {

    private static NamedParameterJdbcTemplate jdbc;

    private static final Map<String, Properties> MAPPINGS = new ConcurrentHashMap<String, Properties>();

    private static final Map<String, List<String>> COLUMNS = new ConcurrentHashMap<String, List<String>>();

    /** A row, keyed by column name, with values as JDBC gives them. */
    private static final RowMapper<DataObject> ROW = (rs, rowNumber) -> {
        DataObject row = new DataObject();
        ResultSetMetaData metaData = rs.getMetaData();
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            row.put(metaData.getColumnLabel(i), JdbcUtils.getResultSetValue(rs, i));
        }
        return row;
    };

    /** Called by the host at its start. */
    public static void setDataSource(DataSource dataSource) {
        jdbc = new NamedParameterJdbcTemplate(dataSource);
        COLUMNS.clear();
    }

    public Result executeQuery(String sqlId, DataObject values) {
        return new Result(jdbc.query(sql(sqlId), parameters(values), ROW));
    }

    public WebPagination executeQuery(String sqlId, DataObject values, int currentPage, int pageSize) {
        String sql = sql(sqlId);
        Integer total = jdbc.queryForObject("select count(*) from (" + sql + ") counted", parameters(values), Integer.class);
        DataObject paging = values == null ? new DataObject() : new DataObject(values);
        paging.put("pageLimit", pageSize);
        paging.put("pageOffset", (currentPage - 1) * pageSize);
        List<DataObject> rows = jdbc.query(sql + " limit :pageLimit offset :pageOffset", parameters(paging), ROW);
        return new WebPagination(rows, currentPage, pageSize, total);
    }

    public DataObject executeQueryFirstRow(String sqlId, DataObject values) {
        Result result = executeQuery(sqlId, values);
        return result.isEmpty() ? null : result.get(0);
    }

    public void execute(String sqlId, DataObject values) {
        jdbc.update(sql(sqlId), parameters(values));
    }

    /** One batch, a run of the statement for each record. */
    public void execute(String sqlId, List<DataObject> values) {
        SqlParameterSource[] batch = new SqlParameterSource[values.size()];
        for (int i = 0; i < batch.length; i++) {
            batch[i] = parameters(values.get(i));
        }
        jdbc.batchUpdate(sql(sqlId), batch);
    }

    /** Inserts the table's columns that the record holds. */
    public void create(String table, DataObject record) {
        List<String> columns = new ArrayList<String>();
        for (String column : columns(table)) {
            if (record.containsKey(column)) {
                columns.add(column);
            }
        }
        jdbc.update("insert into " + tableName(table) + " (" + String.join(", ", columns) + ") values (:"
                + String.join(", :", columns) + ")", parameters(record));
    }

    /** Sets the table's columns that the record holds, by the key. */
    public void update(String table, DataObject record) {
        String key = mapping(table).getProperty(tablePart(table) + ".key");
        List<String> assignments = new ArrayList<String>();
        for (String column : columns(table)) {
            if (record.containsKey(column) && !column.equals(key)) {
                assignments.add(column + " = :" + column);
            }
        }
        jdbc.update("update " + tableName(table) + " set " + String.join(", ", assignments) + " where " + key + " = :"
                + key, parameters(record));
    }

    /** Deletes by the key of a record, one ID or an array of IDs. */
    public void delete(String table, Object id) {
        String key = mapping(table).getProperty(tablePart(table) + ".key");
        Object ids = id instanceof DataObject ? ((DataObject) id).get(key) : id;
        jdbc.update("delete from " + tableName(table) + " where " + key + " in (:ids)", parameters(new DataObject("ids", ids)));
    }

    public DataObject findById(String table, String id) {
        String key = mapping(table).getProperty(tablePart(table) + ".key");
        List<DataObject> rows = jdbc.query("select * from " + tableName(table) + " where " + key + " = :id",
                parameters(new DataObject("id", id)), ROW);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public Result findAll(String table) {
        return new Result(jdbc.query("select * from " + tableName(table), ROW));
    }

    public Result find(String table, Expression expression) {
        return new Result(jdbc.query("select * from " + tableName(table) + " where " + expression.getField() + " = :value",
                parameters(new DataObject("value", expression.getValue())), ROW));
    }

    /** Every name has a value; a missing one is NULL, "" is bound as NULL and a String[] as a list. */
    private static SqlParameterSource parameters(Map<String, Object> values) {
        return new AbstractSqlParameterSource() {
            public boolean hasValue(String name) {
                return true;
            }

            public Object getValue(String name) {
                Object value = values == null ? null : values.get(name);
                if (value instanceof String[]) {
                    return Arrays.asList((String[]) value);
                }
                return "".equals(value) ? null : value;
            }
        };
    }

    private static List<String> columns(String table) {
        return COLUMNS.computeIfAbsent(table, t -> jdbc.getJdbcTemplate().query("select * from " + tableName(t) + " where 1 = 0", rs -> {
            List<String> columns = new ArrayList<String>();
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                columns.add(rs.getMetaData().getColumnLabel(i));
            }
            return columns;
        }));
    }

    private static String tablePart(String id) {
        return id.substring(id.indexOf('.') + 1);
    }

    private static String tableName(String table) {
        return mapping(table).getProperty(tablePart(table) + ".table");
    }

    private static String sql(String sqlId) {
        String sql = mapping(sqlId).getProperty(tablePart(sqlId));
        if (sql == null) {
            throw new IllegalArgumentException("no statement " + sqlId);
        }
        return sql;
    }

    /** The file named by the first part of the name, read once. */
    private static Properties mapping(String id) {
        return MAPPINGS.computeIfAbsent(id.substring(0, id.indexOf('.')), name -> {
            Properties properties = new Properties();
            try (InputStream in = SnappydbServiceTemplate.class.getResourceAsStream("/" + name + ".properties")) {
                properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException("cannot read the mapping " + name, e);
            }
            return properties;
        });
    }
}
