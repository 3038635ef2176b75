package mg.moneka.app;

import android.os.Bundle;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.getcapacitor.BridgeActivity;

/**
 * Activité principale. Enregistre le plugin natif de mise à jour APK (sans Play)
 * et planifie la vérification périodique via WorkManager.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Avant super.onCreate : enregistre notre plugin natif (téléchargement
        // d'APK + ouverture de l'installeur système).
        registerPlugin(ApkPlugin.class);
        super.onCreate(savedInstanceState);
        try { // filet anti-crash : jamais bloquer le lancement si WorkManager est KO
        // Vérifie périodiquement qu'une nouvelle version existe (la notification
        // n'apparaît que si elle est plus récente que celle installée).
        // KEEP = si déjà planifiée, on n'en crée pas une 2e.
        Constraints c = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        // on vérifie 2× par jour
        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(
                UpdateWorker.class, 12, java.util.concurrent.TimeUnit.HOURS)
                .setConstraints(c).build();
        WorkManager.getInstance(getApplicationContext())
                .enqueueUniquePeriodicWork("moneka-update-check", ExistingPeriodicWorkPolicy.KEEP, req);
        } catch (Exception ignore) { /* vérification de MAJ en arrière-plan = non-critique */ }
    }
}
