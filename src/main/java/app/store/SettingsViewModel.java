/*
 * Holds one LiveData message, which starts with fixed placeholder text.
 */
package app.store;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class SettingsViewModel extends ViewModel {
    private MutableLiveData<String> message;

    public SettingsViewModel(){
        message = new MutableLiveData<>();
        message.setValue("This is settings fragment");
    }
}
