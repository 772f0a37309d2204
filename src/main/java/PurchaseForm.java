/*
 * A MIDP Form subclass with a static counter that can be read and reset, plus a check of whether a
 * payment method's SWITCH value in JYWrapper.payConfig turns that method on.
 */
import javax.microedition.lcdui.Form;

class PurchaseForm extends Form {
   protected static int count = 0;

   public PurchaseForm(String name){
      super(name);
   }

   public static int getCount(){
      return count;
   }

   public static void resetCount(){
      count = 0;
   }

   /**
    * 判断该支付方式是否开启
    * @param payMethod
    * @return true 支付方式开启, false 支付方式关闭或未配置
    */
   public static boolean isPaySwitchOn(int payMethod){
      boolean result = false;
      String switchStr = null;
      if(JYWrapper.payConfig != null){
         switchStr = JYWrapper.payConfig.getValue("PAY" + payMethod, "SWITCH");
         if(switchStr != null){
            // Integer.parseInt throws NumberFormatException on non-numeric text, and this method
            // does not catch it.
            int isOn = Integer.parseInt(switchStr);

            if(isOn == 1){
               result = true;
            }else{
               result = false;
            }
         }
      }
      return result;
   }

}
