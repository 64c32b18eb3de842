package pl.brilevio.brilevio.tmpadapters;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import pl.brilevio.brilevio.AppHost;
import pl.brilevio.brilevio.activity.BrandsActivity;
import pl.brilevio.brilevio.activity.CitiesListActivity;
import pl.brilevio.brilevio.activity.MainActivity;
import pl.brilevio.brilevio.activity.SearchActivity;
import pl.brilevio.brilevio.bus.GlobalEventBus;
import pl.brilevio.brilevio.bus.event.EventSearchQueryChanged;
import pl.brilevio.brilevio.fragment.CitiesListFragment;
import pl.brilevio.brilevio.location.MyLocationManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AdaptersSmokeTmp {

    @Test
    public void smoke() throws Exception {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        System.out.println("APP " + app.getClass() + " pkg=" + app.getPackageName());
        System.out.println("PKGS " + app.getPackageManager().getInstalledPackages(0));
        MainActivity main = AppHost.launch();
        AppHost.waitFor(() -> false, 3000);
        System.out.println("=== Main ===\n" + AppHost.screenText(main));
        AppHost.writePng(main, new File("/tmp/adapters-main.png"));

        GlobalEventBus.get().post(new EventSearchQueryChanged("a"));
        AppHost.waitFor(() -> false, 3000);
        System.out.println("=== Main query a ===\n" + AppHost.screenText(main));
        GlobalEventBus.get().post(new EventSearchQueryChanged());
        AppHost.waitFor(() -> false, 3000);
        System.out.println("=== Main query end ===\n" + AppHost.screenText(main));
        main.finish();

        CitiesListActivity cities = Robolectric.buildActivity(CitiesListActivity.class).setup().get();
        AppHost.waitFor(() -> false, 1000);
        System.out.println("=== Cities ===\n" + AppHost.screenText(cities));
        GlobalEventBus.get().post(new EventSearchQueryChanged("k"));
        AppHost.waitFor(() -> false, 1000);
        System.out.println("=== Cities k ===\n" + AppHost.screenText(cities));
        CitiesListFragment f = (CitiesListFragment) cities.getSupportFragmentManager().findFragmentByTag("CitiesListFragment");
        ListView lv = f.getListView();
        if (lv.getCount() > 1) {
            lv.performItemClick(lv.getChildAt(1), 1, 1);
        }
        System.out.println("finishing=" + cities.isFinishing() + " city=" + MyLocationManager.getInstance().getActiveCityName() + " geo=" + MyLocationManager.getInstance().isGeoLocation());

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        AppHost.waitFor(() -> false, 2000);
        System.out.println("=== Search ===\n" + AppHost.screenText(search));
        AppHost.writePng(search, new File("/tmp/adapters-search.png"));

        BrandsActivity brands = Robolectric.buildActivity(BrandsActivity.class).setup().get();
        AppHost.waitFor(() -> false, 2000);
        System.out.println("=== Brands ===\n" + AppHost.screenText(brands));
        GridView grid = (GridView) brands.findViewById(pl.brilevio.brilevio.R.id.brands_grid);
        System.out.println("brands count=" + grid.getAdapter().getCount());
    }
}
