package kd.tdc.caqm.bussiness.formservice.appeal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tdc.caqm.bussiness.application.service.AssessFormApplicationService;
import kd.tdc.caqm.common.enums.assessform.AssessFormDecimalScaleEnum;
import kd.tdc.caqm.common.enums.assessform.AssessFormTypeEnum;

/**
 * Formats the answers of the judges and of the employee for the review panels, after the assessment form
 * (caqm_assessform) of the applied level: option tags (type 10), a score range (20) or stars with tags (30).
 */
public class AssessFormFromService {

    private AssessFormFromService() {
    }

    /**
     * The settings of an assessment form: reviewType, scale (decimal places), rangelow, rangehigh, starnum and tags
     * (the scoretag of each row). Empty when the id is empty or no such form is stored.
     */
    public static Map<String, Object> commonFormatReviewType(String assessFormId) {
        Map<String, Object> map = new HashMap<>(8);
        if (StringUtils.isEmpty(assessFormId)) {
            return map;
        }
        DynamicObject form = AssessFormApplicationService.getInstance().queryOneById("", Long.parseLong(assessFormId));
        if (form == null) {
            return map;
        }
        map.put("reviewType", form.getString("reviewtype"));
        map.put("scale", AssessFormDecimalScaleEnum.getNameByValue(form.getString("decimal")));
        map.put("rangelow", form.get("rangelow"));
        map.put("rangehigh", form.get("rangehigh"));
        map.put("starnum", form.get("starnum"));
        map.put("tags", form.getDynamicObjectCollection("entryentity").stream().map(row -> row.getString("scoretag"))
            .collect(Collectors.toList()));
        return map;
    }

    /** What a judge edits: the form's settings with the judge's current answer as value. */
    public static Map<String, Object> examFormatReviewType(Map<String, Object> formatReviewMap, String option) {
        Map<String, Object> map = new HashMap<>(formatReviewMap);
        map.put("value", option);
        return map;
    }

    /**
     * The text of a judge's answer: the tag at the 1-based option (10), the score cut to the scale (20), or one star
     * a point followed by that star's tag (30). Empty for no answer or an answer out of range.
     */
    public static String examFormatReviewTypeValue(Map<String, Object> formatReviewMap, String option) {
        if (StringUtils.isEmpty(option)) {
            return "";
        }
        String reviewType = (String) formatReviewMap.get("reviewType");
        if (AssessFormTypeEnum.SCORE.getReviewType().equals(reviewType)) {
            String scale = (String) formatReviewMap.get("scale");
            return new BigDecimal(option).setScale(scale == null ? 0 : Integer.parseInt(scale), RoundingMode.FLOOR).toString();
        }
        List<?> tags = (List<?>) formatReviewMap.getOrDefault("tags", List.of());
        int index = new BigDecimal(option).intValue() - 1;
        if (index < 0 || index >= tags.size()) {
            return "";
        }
        String tag = tags.get(index) == null ? "" : tags.get(index).toString();
        return AssessFormTypeEnum.STAR_OPTION.getReviewType().equals(reviewType) ? StringUtils.repeat("★", index + 1) + tag : tag;
    }

    /** The employee's self-assessment text ("★★★Tag") as the star panel shows it: starnum, value (stars) and text. */
    public static Map<String, Object> empFormatReviewType(Map<String, Object> formatReviewMap, Object valueText) {
        String text = valueText == null ? "" : valueText.toString();
        String tag = StringUtils.stripStart(text, "★");
        Map<String, Object> map = new HashMap<>(4);
        map.put("reviewType", formatReviewMap.get("reviewType"));
        map.put("starnum", formatReviewMap.get("starnum"));
        map.put("value", text.length() - tag.length());
        map.put("text", tag);
        return map;
    }
}
