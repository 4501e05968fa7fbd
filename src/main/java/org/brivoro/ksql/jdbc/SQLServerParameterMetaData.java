/*
 * Answers ParameterMetaData queries from a list of Parameter objects passed in by the caller. Each
 * index-checked method resolves its 1-based index through p, and type answers are read from that
 * parameter's art. When art is null, the methods fall back to false, 0, Types.OTHER or null.
 * isNullable and getParameterClassName return fixed values without checking the index.
 */
package org.brivoro.ksql.jdbc;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.util.List;

/**
 * Beschreibung formaler Parameter.
 */
public final class SQLServerParameterMetaData implements ParameterMetaData {

    private final List<Parameter> parameter;

    SQLServerParameterMetaData(List<Parameter> parameter) {
        this.parameter = parameter;
    }

    private Parameter p(int parameterIndex) throws SQLException {
        // With three parameters, indexes 1 to 3 map to list positions 0 to 2, while 0 or 4 throws
        // with SQLState 07009.
        if (parameterIndex < 1 || parameterIndex > parameter.size())
            throw new SQLServerException(
                "Den Parameter " + parameterIndex + " gibt es nicht",
                "07009", 0, null);
        return parameter.get(parameterIndex - 1);
    }

    public int getParameterCount() {
        return parameter.size();
    }

    public int isNullable(int param) {
        return ParameterMetaData.parameterNullableUnknown;
    }

    public boolean isSigned(int param) throws SQLException {
        Parameter p = p(param);
        if (p.art == null) return false;
        // Only the listed base names count as signed, so any other name, including one missing
        // from this list, yields false.
        switch (p.art.grund()) {
        case "smallint": case "int": case "bigint": case "real": case "float":
        case "decimal": case "money": case "smallmoney":
            return true;
        default:
            return false;
        }
    }

    public int getPrecision(int param) throws SQLException {
        Parameter p = p(param);
        if (p.art == null) return 0;
        // decimal reports its precision, while other types report their length clamped at zero, so
        // a length of -1 gives 0.
        return p.art.grund().equals("decimal")
            ? p.art.praezision()
            : Math.max(0, p.art.laenge());
    }

    public int getScale(int param) throws SQLException {
        Parameter p = p(param);
        return p.art == null ? 0 : p.art.skala();
    }

    public int getParameterType(int param) throws SQLException {
        Parameter p = p(param);
        // The full type text is mapped to a java.sql.Types constant.
        return p.art == null ? java.sql.Types.OTHER
            : Sqltypen.jdbcTyp(p.art.typtext());
    }

    public String getParameterTypeName(int param) throws SQLException {
        Parameter p = p(param);
        return p.art == null ? null : p.art.typtext();
    }

    public String getParameterClassName(int param) {
        return Object.class.getName();
    }

    public int getParameterMode(int param) throws SQLException {
        Parameter p = p(param);
        // If aus is false the result is IN whatever ein holds. If aus is true, the result is INOUT
        // when ein is also set and OUT otherwise.
        if (!p.aus) return ParameterMetaData.parameterModeIn;
        return p.ein ? ParameterMetaData.parameterModeInOut
                     : ParameterMetaData.parameterModeOut;
    }

    public <T> T unwrap(Class<T> klasse) throws SQLException {
        // Unwrapping only succeeds for a class this object already is, and any other class throws.
        if (klasse.isInstance(this)) return klasse.cast(this);
        throw new SQLException("Keine Umhüllung von " + klasse.getName());
    }

    public boolean isWrapperFor(Class<?> klasse) {
        return klasse.isInstance(this);
    }
}
