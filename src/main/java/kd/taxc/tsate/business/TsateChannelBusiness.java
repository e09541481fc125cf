// placeholder: owned by issue 3
package kd.taxc.tsate.business;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TsateChannelBusiness {

    public static Map<Long, Map<String, Object>> getDeclareConfigByOrgId(List<Long> orgIds, boolean b1, boolean b2, boolean b3) {
        return new HashMap<>();
    }
}
