/*
 * Checks how mapToUser turns a profile parsed from JSON by Gson into a User and its car list. The
 * helper map builds the profile from car fragments and asserts that the user's current vehicle is
 * the first listed car. The tests cover two cases: cars lacking a make or a model are dropped, and
 * a "Brand/Model" model name is split only when Constants has a preselected brand.
 */
package wash.rocket.xor.rocketwash.util;

import static org.junit.Assert.*;

import com.google.gson.Gson;
import java.util.List;
import me.rocketwash.client.data.dto.Profile;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import wash.rocket.xor.rocketwash.Host;
import wash.rocket.xor.rocketwash.model.*;

@RunWith(RobolectricTestRunner.class)
public class MappersExtensionsTest {

    private static final String VW = "car_make:{id:2,name:VW}";

    /** Maps a profile as the server sends it (Gson), with these cars. */
    private static List<Vehicle> map(String... cars) {
        // Keys are unquoted, which Gson's lenient string parsing accepts; map("id:1", "id:2")
        // builds {id:3,cars_attributes:[{id:1},{id:2}]}.
        String json = "{id:3,cars_attributes:[{" + String.join("},{", cars) + "}]}";
        User user = MappersExtensionsKt.mapToUser(new Gson().fromJson(json, Profile.class));
        // Invariant checked on every mapping: getVehicle() is the first car, or null when no car
        // survives.
        assertEquals(user.getVehicleList().isEmpty() ? null : user.getVehicleList().get(0), user.getVehicle());
        return user.getVehicleList();
    }

    private static String model(String name) {
        return "car_model:{id:20,name:'" + name + "'}";
    }

    private static String names(Vehicle car) {
        return car.getBrand().getName() + " " + car.getModel().getName();
    }

    @Test
    public void carsWithoutMakeOrModelAreDropped() throws Exception {
        Host.boot();
        // Only the third car has both make and model, so it alone is kept.
        List<Vehicle> cars = map("id:1," + model("Polo"), "id:2," + VW, "id:3," + VW + "," + model("Golf"));
        assertEquals(1, cars.size());
        assertEquals("VW Golf", names(cars.get(0)));
    }

    @Test
    public void brandSlashModelIsSplitOnlyWithAPreselectedBrand() throws Exception {
        Host.boot();
        // Constants is global state, so its values are saved here and restored in finally for
        // later tests.
        Integer organization = Constants.getOrganizationId(), brand = Constants.getPreSelectedBrandId();
        String app = Constants.getOnesignalAppId();
        try {
            // With no preselected brand, the slash stays inside the model name under make VW.
            Constants.init(null, app, null);
            assertEquals("VW Skoda/Octavia", names(map(VW + "," + model("Skoda/Octavia")).get(0)));
            // With brand id 2 preselected (also VW's id here), "Skoda/Octavia" becomes brand Skoda
            // and model Octavia, while "Tiguan", which has no slash, keeps VW.
            Constants.init(null, app, 2);
            List<Vehicle> cars = map(VW + "," + model("Skoda/Octavia"), VW + "," + model("Tiguan"));
            assertEquals("Skoda Octavia", names(cars.get(0)));
            assertEquals("VW Tiguan", names(cars.get(1)));
        } finally {
            Constants.init(organization, app, brand);
        }
    }
}
