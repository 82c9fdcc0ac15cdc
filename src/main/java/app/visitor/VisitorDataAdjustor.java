/*
 * Implements the EightVisitorAdjust hook. It fetches the last-data hmac string from the app's
 * scale listener, then feeds the weight and resistances parsed from it into the bean's eight-data
 * calculation. The DataEventReceiver is held weakly. calcEightVisitorData reads the device, user
 * and listener through it, and applyHmacData parses and applies the string, returning the bean in
 * every case.
 */
package app.visitor;

import android.text.TextUtils;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.config.EightVisitorAdjust;
import com.dravanex.scale.model.EightResistanceData;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.qn.device.listener.QNScaleDataListener;
import com.qn.device.listener.QNUserScaleDataListener;
import com.qn.device.listener.QNWspScaleDataListener;
import com.qn.device.out.QNBleDevice;
import com.qn.device.out.QNUser;
import com.torvavio.ble.utils.NewUtils;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class VisitorDataAdjustor implements EightVisitorAdjust {
    /**
     * Held weakly so the adjustor does not keep the receiver alive. A cleared reference leaves the
     * hmac as the empty string.
     */
    WeakReference<com.qn.device.out.DataEventReceiver> dataReceiver;

    public VisitorDataAdjustor(com.qn.device.out.DataEventReceiver dataEventReceiver) {

        dataReceiver=new WeakReference<com.qn.device.out.DataEventReceiver>(dataEventReceiver);
    }

    private ScaleMeasuredBean applyHmacData(String hamc, ScaleMeasuredBean bean, boolean isPregnant) {
        try {
            // All eleven keys must be present and numeric. getDouble throws on any missing one,
            // which skips both calculations below.
            JSONObject jsonObject=new JSONObject(NewUtils.jiem(hamc));
            double weight = jsonObject.getDouble("weight");
            //20
            double res20_rharm = jsonObject.getDouble("res20_right_arm");
            double res20_lharm = jsonObject.getDouble("res20_left_arm");
            double res20_trunk = jsonObject.getDouble("res20_trunk");
            double res20_rhleg = jsonObject.getDouble("res20_right_leg");
            double res20_lhleg = jsonObject.getDouble("res20_left_leg");

            //100
            double res100_rharm = jsonObject.getDouble("res100_right_arm");
            double res100_lharm = jsonObject.getDouble("res100_left_arm");
            double res100_trunk = jsonObject.getDouble("res100_trunk");
            double res100_rhleg = jsonObject.getDouble("res100_right_leg");
            double res100_lhleg = jsonObject.getDouble("res100_left_leg");

            // Carries the weight plus the 20 and 100 resistances for the right arm, left arm,
            // trunk, right leg and left leg.
            EightResistanceData visitorData = new EightResistanceData();
            visitorData.setWeight(weight);
            visitorData.setResistanceRH20(res20_rharm);
            visitorData.setResistanceLH20(res20_lharm);
            visitorData.setResistanceT20(res20_trunk);
            visitorData.setResistanceRF20(res20_rhleg);
            visitorData.setResistanceLF20(res20_lhleg);

            visitorData.setResistanceRH100(res100_rharm);
            visitorData.setResistanceLH100(res100_lharm);
            visitorData.setResistanceT100(res100_trunk);
            visitorData.setResistanceRF100(res100_rhleg);
            visitorData.setResistanceLF100(res100_lhleg);


            // calcEightData runs on the bean's own data before calcEightDataNotChangeRes receives
            // the decoded values. If the second call throws, the changes made by the first remain.
            bean.getData().calcEightData(bean.getUser(), isPregnant);
            bean.getData().calcEightDataNotChangeRes(bean.getUser(), visitorData, isPregnant);

        } catch (Exception e) {
            // Every failure ends here and is only logged, with the message telling an empty hmac
            // from a malformed one. The bean is returned regardless.
            if (TextUtils.isEmpty(hamc)) {
                QNLogUtils.logAndWrite("DefaultEightVisitorAdjustor", "adjustVisitorData,hmac 传入为空");
            } else {
                QNLogUtils.logAndWrite("DefaultEightVisitorAdjustor", "adjustVisitorData, hmac 传入的加密字符串有错误\nhamc: " + hamc);
            }
        }
        return bean;
    }

	@Override
    public ScaleMeasuredBean calcEightVisitorData(String macAddress, ScaleMeasuredBean visitorBean, boolean isPregeenant) {
        String hamc="";
        if (dataReceiver!=null&&dataReceiver.get()!=null) {
            QNLogUtils.logAndWrite("DefaultEightVisitorAdjustor","目前存在DataEventReceiver引用");
            //获取上次数据的hmac

            QNBleDevice device= dataReceiver.get().getDevices().get(macAddress);
            QNUser qnUser=dataReceiver.get().getUser();
            QNScaleDataListener callback= dataReceiver.get().getListener();

            // The Wsp listener type is tested first. A listener of neither type leaves the hmac
            // empty.
            if (callback instanceof QNWspScaleDataListener ){
                hamc=((QNWspScaleDataListener)callback).wspGetLastDataHmac(device,qnUser);
            }else
            if (callback instanceof QNUserScaleDataListener){
                hamc=((QNUserScaleDataListener)callback).getLastDataHmac(device,qnUser);
            }
            QNLogUtils.logAndWrite("DefaultEightVisitorAdjustor","lastHamc: "+hamc);

        }

        
		return  applyHmacData(hamc,visitorBean, isPregeenant);
	}


}
