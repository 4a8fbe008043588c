// Example host: stores Map<String, String> columns as JSON text.
package host.datastore;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

public class JsonMapTypeHandler
    extends BaseTypeHandler<Map<String, String>>
{
  private static final ObjectMapper mapper = new ObjectMapper();

  private static final TypeReference<Map<String, String>> MAP_TYPE = new TypeReference<>() { };

  @Override
  public void setNonNullParameter(
      final PreparedStatement ps,
      final int i,
      final Map<String, String> parameter,
      final JdbcType jdbcType) throws SQLException
  {
    try {
      ps.setString(i, mapper.writeValueAsString(parameter));
    }
    catch (JsonProcessingException e) {
      throw new SQLException("Cannot write map as JSON", e);
    }
  }

  @Override
  public Map<String, String> getNullableResult(final ResultSet rs, final String columnName) throws SQLException {
    return parse(rs.getString(columnName));
  }

  @Override
  public Map<String, String> getNullableResult(final ResultSet rs, final int columnIndex) throws SQLException {
    return parse(rs.getString(columnIndex));
  }

  @Override
  public Map<String, String> getNullableResult(final CallableStatement cs, final int columnIndex) throws SQLException {
    return parse(cs.getString(columnIndex));
  }

  private static Map<String, String> parse(final String json) throws SQLException {
    try {
      return json == null ? null : mapper.readValue(json, MAP_TYPE);
    }
    catch (JsonProcessingException e) {
      throw new SQLException("Cannot read JSON map", e);
    }
  }
}
