/*
 * Wraps one raw drop-down string. When the item is code-based, the string is split at its first
 * semicolon into a data part (before it) and a display part (after it), each trimmed. For example,
 * "A1 ; Depot" gives the data "A1" and the display "Depot". Without a semicolon, or when the item
 * is not code-based, both parts are the raw string. Items are ordered by their display text.
 */
package com.quanolix.android.project;

public class DropPointItem implements Comparable<DropPointItem> {

    public String _value;
    private String _displayString;
    private String _dataString;
    private boolean _isCodeBased;
    protected DropPointItem(){

    }

    public DropPointItem(String val, boolean isCodeBased){
        _value = val;
        _isCodeBased = isCodeBased;
    }

    public String getValue(){
        return _value;
    }

    public String getDataString() {
         // Each part is computed once and cached, so a later change to the public _value does not
         // alter either part.
         if(_dataString == null){
             _dataString = _value;
             if(_isCodeBased){
                 int charLocation = _value.indexOf(";");
                 if(charLocation >= 0){
                     _dataString = _value.substring(0, charLocation);
                     _dataString = _dataString.trim();
                 }
             }
         }
        return _dataString;
    }

    public String getDisplayString() {
        if(_displayString == null) {
            _displayString = _value;
            if (_isCodeBased) {
                int charLocation = _value.indexOf(";");
                if (charLocation >= 0) {
                    _displayString = _value.substring(charLocation + 1);
                    _displayString = _displayString.trim();
                }
            }
        }
        return _displayString;
    }

    public int compareTo(DropPointItem o){
        return this.getDisplayString().compareTo(o.getDisplayString());
    }

    public boolean isBlankItem(){
        return false;
    }
}
