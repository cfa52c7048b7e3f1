// Stand-in of the platform's star-rating control, not the platform: records the texts and score it shows.
package kd.bos.form.control;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.form.control.events.RateListener;

public class Rate extends Control {

    public void addRateListener(RateListener listener) {
        listeners.add(listener);
    }

    public void setRateTexts(List<String> texts) {
        shown.put("rateTexts", texts);
    }

    public void setRateScore(BigDecimal score) {
        shown.put("rateScore", score);
    }
}
