package renvitec.smiledesign.controls;

/**
 * Класс параметров простой комманды. Тип параметра VALUE_TYPE_OBJECT для указателя на
 * целевой объект контрола, который подлежит изменению.
 * 
 */
public class CommandParams
{

    /**
     * Тип параметра
     */
    public String CommandValueType;

    /**
     * Значение параметра
     */
    public Object CommandValue;

}
