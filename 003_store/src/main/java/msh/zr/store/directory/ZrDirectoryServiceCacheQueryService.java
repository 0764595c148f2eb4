/*
 * Reads user, group and domain attribute rows from a DataSource and turns them into the list types
 * of the directory-service interface. Each public method builds one SQL string and a row lambda,
 * then passes both to the private query helper. That helper opens a connection, runs the
 * statement, maps every row in result order and closes all three resources. Multi-valued columns
 * (aliases, member ids) go through ZrDirectoryCache.splitAliases, which splits on newlines, trims
 * values and drops empty ones. The data source is the only state, so the calls are independent. A
 * SQL failure is logged and returns the rows mapped so far, or none, instead of an exception.
 */
package msh.zr.store.directory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import msh.app.lib.directoryservice.service.DirectoryServiceCacheQueryService;
import msh.app.lib.userattributes.DomainAttributes;
import msh.app.lib.userattributes.DomainAttributesList;
import msh.app.lib.userattributes.GroupAttributes;
import msh.app.lib.userattributes.GroupAttributesList;
import msh.app.lib.userattributes.UserAttributes;
import msh.app.lib.userattributes.UsersAttributesList;

/**
 * Reads the users, groups and domains that the web's directory sync stores in the database. Every call reads the
 * tables again, so a sync is seen at once.
 */
@Slf4j
@RequiredArgsConstructor
public class ZrDirectoryServiceCacheQueryService implements DirectoryServiceCacheQueryService {

    private final DataSource dataSource;

    /**
     * Lets the row lambdas call ResultSet getters that throw SQLException, which a
     * java.util.function.Function could not; such an exception reaches the catch in query.
     */
    @FunctionalInterface
    private interface RowMapper<T> {
        T map(ResultSet rs) throws SQLException;
    }

    @Override
    public UsersAttributesList getUsersAttributesList() {
        String sql = "SELECT id, email, first_name, last_name, display_name, notes, phone_number, mobile_number,"
                + " street_address, city, postal_code, country, job_title, department, company, middle_initial,"
                + " description, home_phone, pager, fax_number, office, state, aliases, photo"
                + " FROM user_attributes ORDER BY email ASC";
        // A null or blank aliases column becomes an empty list, never null.
        return new UsersAttributesList(query(sql, rs -> UserAttributes.builder()
                .id(rs.getString("id"))
                .email(rs.getString("email"))
                .firstName(rs.getString("first_name"))
                .lastName(rs.getString("last_name"))
                .displayName(rs.getString("display_name"))
                .notes(rs.getString("notes"))
                .phoneNumber(rs.getString("phone_number"))
                .mobileNumber(rs.getString("mobile_number"))
                .streetAddress(rs.getString("street_address"))
                .city(rs.getString("city"))
                .postalCode(rs.getString("postal_code"))
                .country(rs.getString("country"))
                .jobTitle(rs.getString("job_title"))
                .department(rs.getString("department"))
                .company(rs.getString("company"))
                .middleInitial(rs.getString("middle_initial"))
                .description(rs.getString("description"))
                .homePhone(rs.getString("home_phone"))
                .pager(rs.getString("pager"))
                .faxNumber(rs.getString("fax_number"))
                .office(rs.getString("office"))
                .state(rs.getString("state"))
                .aliases(ZrDirectoryCache.splitAliases(rs.getString("aliases")))
                .photo(rs.getString("photo"))
                .build()));
    }

    @Override
    public GroupAttributesList getGroupAttributesList() {
        String sql = "SELECT id, email, name, member_ids, aliases FROM group_attributes ORDER BY email ASC";
        // Members are stored one per line, like aliases.
        return new GroupAttributesList(query(sql, rs -> new GroupAttributes(rs.getString("id"), rs.getString("email"),
                rs.getString("name"), ZrDirectoryCache.splitAliases(rs.getString("member_ids")),
                ZrDirectoryCache.splitAliases(rs.getString("aliases")))));
    }

    @Override
    public DomainAttributesList getDomainAttributesList() {
        // Domains have no email column, so they are sorted by name instead.
        String sql = "SELECT id, name FROM domain_attributes ORDER BY name ASC";
        return new DomainAttributesList(query(sql, rs -> new DomainAttributes(rs.getString("id"), rs.getString("name"))));
    }

    /**
     * Each user row is one synced mailbox. A failed query counts 0.
     */
    public int countUsers() {
        // COUNT(*) always yields exactly one row, so an empty list here only arises when query
        // caught an SQLException.
        List<Integer> count = query("SELECT COUNT(*) AS n FROM user_attributes", rs -> rs.getInt("n"));
        return count.isEmpty() ? 0 : count.get(0);
    }

    private <T> List<T> query(String sql, RowMapper<T> mapper) {
        List<T> list = new ArrayList<>();
        // Try-with-resources closes the result set, the statement and then the connection, even
        // when mapping a row throws.
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql);
             ResultSet rs = statement.executeQuery()) {
            while (rs.next()) {
                list.add(mapper.map(rs));
            }
        } catch (SQLException e) {
            // The exception is swallowed, so callers cannot tell a failed query from an empty
            // table; rows already added stay in the list.
            log.error(e.getMessage(), e);
        }
        return list;
    }

}
