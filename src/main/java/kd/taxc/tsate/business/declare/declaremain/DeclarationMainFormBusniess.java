// placeholder: owned by issue 3
package kd.taxc.tsate.business.declare.declaremain;

import kd.bos.dataentity.entity.DynamicObject;

public class DeclarationMainFormBusniess {

    public static DynamicObject queryOneByIdNotThrowEx(Long id) {
        return null;
    }

    public static String getDeclareTypeByModel3(DynamicObject declare) {
        return null;
    }
}
