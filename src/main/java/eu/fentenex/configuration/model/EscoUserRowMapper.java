/*
 * Maps one JDBC result row to an EscoUser by reading six named columns into its setters. A single
 * shared instance is exposed, and the private constructor prevents any other instance.
 */
package eu.fentenex.configuration.model;

import com.tenforce.core.util.DateFormats;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.RowMapper;

public class EscoUserRowMapper implements RowMapper<EscoUser> {
	public static final EscoUserRowMapper escoUserRowMapper = new EscoUserRowMapper();
	public static final DateFormats.Format expireDateFormat = DateFormats.Format.SHORTDATE;

	private EscoUserRowMapper() {
	}

	@Override
	public EscoUser mapRow(ResultSet rs, int rowNum) throws SQLException {
		EscoUser escoUser = new EscoUser();
		escoUser.setEnabled(rs.getBoolean("enabled"));
		// The expire_date column is read as text and parsed with the SHORTDATE format, so the
		// stored string must match that format.
		escoUser.setExpireDate(DateFormats.parse(rs.getString("expire_date"), expireDateFormat));
		escoUser.setMaxCallsPerMinute(rs.getInt("max_calls_per_minute"));
		escoUser.setPassword(rs.getString("password"));
		escoUser.setSalt(rs.getString("salt"));
		escoUser.setUsername(rs.getString("username"));
		return escoUser;
	}
}
