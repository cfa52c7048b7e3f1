package kd.tdc.caqm.bussiness.application.external;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads the person information app (hrpi): users of persons, job relations, service age, education and superiors.
 */
public class HrpiService {

    /**
     * The user ids bound to the persons given under the key "person", or to the persons of the employees given under
     * "employee" (hrpi_personuserrel: person, user).
     */
    public List<Long> getUserIdByPersonInfo(Map<String, List<Long>> idMaps) {
        List<Long> userIds = new ArrayList<>();
        List<Long> personIds = new ArrayList<>(idMaps.getOrDefault("person", new ArrayList<>()));
        if (idMaps.get("employee") != null) {
            // employees (hrpi_employee) count through their person
            QFilter employees = new QFilter("id", "in", idMaps.get("employee"));
            for (DynamicObject emp : new HRBaseServiceHelper("hrpi_employee").query("person", new QFilter[] {employees})) {
                personIds.add(emp.getLong("person.id"));
            }
        }
        if (personIds.isEmpty()) {
            return userIds;
        }
        QFilter filter = new QFilter("person.id", "in", personIds);
        for (DynamicObject rel : new HRBaseServiceHelper("hrpi_personuserrel").query("user", new QFilter[] {filter})) {
            userIds.add(rel.getLong("user.id"));
        }
        return userIds;
    }

    /**
     * The employee's job relation (hrpi_empposorgrel) with the given id, or null.
     */
    public DynamicObject getEmpJobRelByEmpProsel(String fields, long empPosRelId) {
        return new HRBaseServiceHelper("hrpi_empposorgrel").queryOne(fields, empPosRelId);
    }

    /**
     * The employee's years of service in the company (hrpi_perserlen.companyage), 0 when unknown.
     */
    public BigDecimal getCompanyServiceAge(long employeeId) {
        DynamicObject serLen = new HRBaseServiceHelper("hrpi_perserlen").queryOne("companyage",
            new QFilter[] {new QFilter("employee.id", "=", employeeId)});
        return serLen == null || serLen.getBigDecimal("companyage") == null ? BigDecimal.ZERO : serLen.getBigDecimal("companyage");
    }

    /**
     * The person's education record (hrpi_pereduexp) of the highest degree, else the first one, or null; its education
     * field is the degree.
     */
    public DynamicObject getEducation(long personId) {
        DynamicObject[] exps = new HRBaseServiceHelper("hrpi_pereduexp").queryOriginalArray("education,ishighestdegree",
            new QFilter[] {new QFilter("person.id", "=", personId)});
        DynamicObject chosen = null;
        for (DynamicObject exp : exps) {
            if (chosen == null || exp.getBoolean("ishighestdegree")) {
                chosen = exp;
            }
        }
        return chosen;
    }

    /**
     * The person's profile: name, number, headsculpture and gender (hrpi_person), company, adminorg and position names
     * of the primary job relation (hrpi_empposorgrel), and the years of service entservicelen (hrpi_perserlen, null
     * when unknown). Empty when there is no such person.
     */
    public Map<String, Object> getPersonInfo(long personId) {
        Map<String, Object> info = new HashMap<>();
        DynamicObject person = new HRBaseServiceHelper("hrpi_person").queryOne("id,name,number,headsculpture,gender", personId);
        if (person == null) {
            return info;
        }
        info.put("name", person.getString("name"));
        info.put("number", person.getString("number"));
        info.put("headsculpture", person.getString("headsculpture"));
        info.put("gender", person.getString("gender.name"));
        String relId = getPrimaryEmposorgrels(personId);
        DynamicObject rel = relId == null ? null : getEmpJobRelByEmpProsel("company,adminorg,position", Long.parseLong(relId));
        if (rel != null) {
            info.put("company", rel.getString("company.name"));
            info.put("adminorg", rel.getString("adminorg.name"));
            info.put("position", rel.getString("position.name"));
        }
        DynamicObject serLen = new HRBaseServiceHelper("hrpi_perserlen").queryOne("entservicelen",
            new QFilter[] {new QFilter("person.id", "=", personId)});
        info.put("entservicelen", serLen == null ? null : serLen.getBigDecimal("entservicelen"));
        return info;
    }

    /**
     * The id (as text) of the person's primary job relation (hrpi_empposorgrel with isprimary), or null.
     */
    public String getPrimaryEmposorgrels(long personId) {
        QFilter filter = new QFilter("person.id", "=", personId).and(new QFilter("isprimary", "=", "1"));
        DynamicObject rel = new HRBaseServiceHelper("hrpi_empposorgrel").queryOne("id", new QFilter[] {filter});
        return rel == null ? null : String.valueOf(rel.getLong("id"));
    }

    /**
     * The direct superiors of a job relation (hrpi_empsuprel: depemp, superior), keyed by the relation id; each superior
     * as {id, name}. Empty when there is none.
     */
    public Map<Long, List<Map<String, Object>>> getDirectSuperiorByDepempId(Long depEmpId) {
        Map<Long, List<Map<String, Object>>> result = new HashMap<>();
        DynamicObject[] rels = new HRBaseServiceHelper("hrpi_empsuprel").queryOriginalArray("superior",
            new QFilter[] {new QFilter("depemp.id", "=", depEmpId)});
        for (DynamicObject rel : rels) {
            Map<String, Object> superior = new HashMap<>();
            superior.put("id", rel.getLong("superior.id"));
            superior.put("name", rel.getString("superior.name"));
            superior.put("superior.name", rel.getString("superior.name"));
            superior.put("superior.number", rel.getString("superior.number"));
            superior.put("superior.headsculpture", rel.getString("superior.headsculpture"));
            superior.put("person.id", rel.getLong("superior.id"));
            result.computeIfAbsent(depEmpId, k -> new ArrayList<>()).add(superior);
        }
        return result;
    }

    /**
     * The direct superior of a person: the superior (hrpi_empsuprel) of his primary job relation, as {"person.id": the
     * superior's person id, "superior.name", "superior.headsculpture"}. Empty when he has none.
     */
    public Map<String, Object> getSupervisor(long personId) {
        Map<String, Object> result = new HashMap<>(4);
        String relId = getPrimaryEmposorgrels(personId);
        if (relId == null) {
            return result;
        }
        DynamicObject rel = new HRBaseServiceHelper("hrpi_empsuprel").queryOne("superior",
            new QFilter[] {new QFilter("depemp.id", "=", Long.parseLong(relId))});
        if (rel == null || rel.getDynamicObject("superior") == null) {
            return result;
        }
        result.put("person.id", rel.getLong("superior.id"));
        result.put("superior.name", rel.getString("superior.name"));
        result.put("superior.headsculpture", rel.getString("superior.headsculpture"));
        return result;
    }

    /**
     * The user ids bound to one person, the person given under the key type ("person").
     */
    public List<Long> getUserIdFromPersonId(long personId, String type) {
        Map<String, List<Long>> idMaps = new HashMap<>(1);
        idMaps.put(type, List.of(personId));
        return getUserIdByPersonInfo(idMaps);
    }

    /**
     * The person and employee bound to a user (hrpi_personuserrel: user, person, employee), as ids under "person" and
     * "employee"; empty when the user has no person.
     */
    public Map<String, Object> getPersonInfoByUserId(long userId) {
        Map<String, Object> info = new HashMap<>(4);
        DynamicObject rel = new HRBaseServiceHelper("hrpi_personuserrel").queryOne("person,employee",
            new QFilter[] {new QFilter("user.id", "=", userId)});
        if (rel != null) {
            info.put("person", rel.getLong("person.id"));
            info.put("employee", rel.getLong("employee.id"));
        }
        return info;
    }

    /**
     * The main chargers of an org (hrpi_orgcharger: org, person, ismain), each as {name, number, headsculpture,
     * person (id)}.
     */
    public List<Map<String, Object>> getMainChargeInfoByOrg(long orgId) {
        List<Map<String, Object>> chargers = new ArrayList<>();
        QFilter filter = new QFilter("org.id", "=", orgId).and(new QFilter("ismain", "=", Boolean.TRUE));
        for (DynamicObject charger : new HRBaseServiceHelper("hrpi_orgcharger").query("person", new QFilter[] {filter})) {
            Map<String, Object> row = new HashMap<>(8);
            row.put("name", charger.getString("person.name"));
            row.put("number", charger.getString("person.number"));
            row.put("headsculpture", charger.getString("person.headsculpture"));
            row.put("person", charger.getLong("person.id"));
            chargers.add(row);
        }
        return chargers;
    }
}
