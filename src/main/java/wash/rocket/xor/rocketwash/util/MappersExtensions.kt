/*
 * Converts a server Profile into the app's User, mapping each complete car entry to a Vehicle
 * whose brand and model names depend on whether Constants has a preselected brand.
 */
package wash.rocket.xor.rocketwash.util

import me.rocketwash.client.data.dto.CarMake
import me.rocketwash.client.data.dto.CarModel
import me.rocketwash.client.data.dto.CarsAttributes
import me.rocketwash.client.data.dto.Profile
import wash.rocket.xor.rocketwash.model.User
import wash.rocket.xor.rocketwash.model.Vehicle

fun Profile.mapToUser(): User {
    // Entries without a make or model are skipped; a null list gives no vehicles.
    val vehicles = cars_attributes?.filter { it.carMake != null && it.carModel != null }
        ?.map { it.mapToVehicle() } ?: emptyList()
    // The first vehicle is selected; an empty list leaves none selected.
    val selectedVehicle = if (vehicles.isEmpty()) null else vehicles[0]
    return User(id, name, phone, email, vehicles, selectedVehicle)
}

fun CarsAttributes.mapToVehicle() =
    Vehicle(
        id,
        getBrand(carMake, carModel),
        getModel(carModel),
        tag
    )

// With a preselected brand the model name may carry "brand/model"
private fun getBrand(brand: CarMake, model: CarModel): Vehicle.Brand {
    return if (Constants.getPreSelectedBrandId() == null) {
        Vehicle.Brand(brand.id, brand.name)
    } else {
        // Example: model name "X/Y" gives brand "X" here and model "Y" in getModel; without a
        // slash, the make and model names are kept as they are.
        val brandName = if (model.name.contains("/")) {
            model.name.split("/")[0]
        } else brand.name
        Vehicle.Brand(brand.id, brandName)
    }
}

private fun getModel(model: CarModel): Vehicle.Model {
    return if (Constants.getPreSelectedBrandId() == null) {
        Vehicle.Model(model.id, model.name)
    } else {
        val modelName = if (model.name.contains("/")) {
            model.name.split("/")[1]
        } else model.name
        Vehicle.Model(model.id, modelName)
    }
}
