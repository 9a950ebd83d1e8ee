/*
 * Keeps requirements per crew type in a map of sets, plus a separate set of common requirements.
 * Both start as null and are created on the first write. Membership, replacement and lookup all go
 * by `Requirement`'s `equals`/`hashCode`. The getters return new lists, but they hold the stored
 * objects themselves, so changing a returned requirement changes the store.
 */
package dordezo

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement

class RequirementStore {

    //Полные данные по требованиям (по категориям)
    private var dordeZo: HashMap<CrewType, HashSet<Requirement>>? = null

    /**
     * Stays null until `addCommonRequirements`; `clearCommonRequirements` only empties it.
     */
    private var commonRequirements: HashSet<Requirement>? = null

    /**
     * Linear scan that returns the value of the stored element equal to `targetReq`. If the set is
     * null or has no match, it falls back to `targetReq`'s own value, so nothing changes.
     */
    private fun resolveValue(reqSet: HashSet<Requirement>?, targetReq: Requirement): Requirement.Value {
        reqSet?.forEach { req ->
            if (req == targetReq) {
                return req.value
            }
        }

        return targetReq.value
    }

    /**
     *
     * Добавляет требование в хранилище
     */
    fun putRequirement(crewType: CrewType, requirement: Requirement){
        if (dordeZo == null) {
            dordeZo = HashMap()
        }

        val requirementsPerType = dordeZo!![crewType]

        if (requirementsPerType == null) {
            // Stores a new `Requirement` built from the argument rather than the caller's object,
            // unlike `setRequirements`.
            dordeZo!![crewType] = HashSet<Requirement>().apply { add(Requirement(requirement)) }
        } else {
            // `HashSet.add` keeps an existing equal element, so the old one must be removed first
            // or the new data would be dropped.
            requirementsPerType.remove(requirement)
            requirementsPerType.add(Requirement(requirement))
        }
    }


    /**
     *
     * Добавляет набор требований к экипажу в хранилище
     */
    fun setRequirements(crewType: CrewType, requirements: List<Requirement>?) {
        if (dordeZo == null) {
            dordeZo = HashMap()
        }

        //При обновлении списока требований, старое затирается
        if (dordeZo!![crewType] != null) {
            dordeZo!!.remove(crewType)
        }

        if (requirements != null) {
            // Keeps the caller's objects; list items that are equal collapse into one.
            dordeZo!![crewType] = HashSet(requirements)
        }
    }

    /**
     *
     * Очищает список общих требований
     */
    fun clearCommonRequirements() {
        commonRequirements?.clear()
    }

    /**
     *
     * Удаляет хранилище по требованиям конкретного экипажа
     */
    fun clearRequirements(crewType: CrewType?) {
        // A null `crewType` empties every crew type; common requirements are left alone.
        if (dordeZo != null) {
            if (crewType != null) {
                dordeZo!!.remove(crewType)
            } else {
                dordeZo!!.clear()
            }
        }
    }

    /**
     *
     * Переносит значения требований из одного экипажа в другой
     */
    fun moveRequirements(oldCategory: CrewType?, newCategory: CrewType?, requirements: List<Requirement>?) {
        // If any argument is null, the method returns early and `oldCategory` is not removed.
        if (dordeZo == null || oldCategory == null || newCategory == null) {
            return;
        }

        //Переносим значения из старого списка в новые требования
        if (requirements != null && requirements.isNotEmpty()) {
            val requirementsToDel: HashSet<Requirement>? = dordeZo!![oldCategory]

            if (requirementsToDel != null && requirementsToDel.isNotEmpty()) {
                requirements.forEach { req ->
                    if (requirementsToDel.contains(req)) {
                        // Overwrites the value on the caller's object in place. For example, a
                        // requirement equal to one stored under `oldCategory` takes that stored
                        // value.
                        req.value = resolveValue(requirementsToDel, req)
                    }
                }
            }

            // Replaces anything `newCategory` held before.
            dordeZo!![newCategory] = HashSet(requirements)
        }

        //Удаляем перенесенные из старой категории
        dordeZo!!.remove(oldCategory)
    }

    /*
   *
   * Возвращает список требований для общего экипажа
   *
   * @param changedOnly - если true тогда отдаем только измененные требования
   */
    fun getChangedCommonRequirements(changedOnly: Boolean): List<Requirement>? {

        // Returns null, not an empty list, when the set is missing or empty; with `changedOnly`
        // false every item is returned.
        if (commonRequirements != null && commonRequirements!!.isNotEmpty()) {
            val requirementsPerCategory: List<Requirement> = ArrayList(commonRequirements)

            return ArrayList(requirementsPerCategory.filter { !changedOnly || it.value.isValueChanged })
        }

        return null
    }

    /**
     *
     * Возвращает список требований к экипажу
     *
     * @param changedOnly - если true тогда отдаем только измененные требования
     *
     */
    fun getRequirements(crewType: CrewType, changedOnly: Boolean): List<Requirement>? {
        if (dordeZo == null) {
            return null
        }

        val reqPerCategory: HashSet<Requirement>? = dordeZo!![crewType]

        if (reqPerCategory != null && reqPerCategory.isNotEmpty()) {
            val requirementsPerCategory: List<Requirement> = ArrayList(reqPerCategory)
            // Items with `requirementId` 0 or below are never returned. For example, ids 3, 0 and
            // 7, with only 7 changed and `changedOnly` true, give [7]. Order follows `HashSet`
            // iteration.
            val playableRequirements = requirementsPerCategory.filter { it.requirementId > 0 }

            return ArrayList(playableRequirements.filter { !changedOnly || it.value.isValueChanged })
        }

        return null
    }

    /*
    *
    * Откатывает значение требования к дефолтному
    */
    fun restoreDefaults(crewType: CrewType, requirements: List<Requirement>?) {
        // `restoreDefault` is called on the stored objects that equal items of `requirements`, not
        // on the passed items.
        if (requirements.isNullOrEmpty()) {
            return
        }

        val reqPerCategory: HashSet<Requirement>? = dordeZo?.let {
            // An empty map is treated the same as a missing key.
            if (it.isNotEmpty()) {
               return@let it[crewType]
            }

            return@let null
        }

        reqPerCategory?.let { reqSet ->
            reqSet.forEach {
                if (requirements.contains(it)) {
                    it.restoreDefault()
                }
            }
        }
    }

    /*
    *
    * Добавляет общие требования
    *
    */
    fun addCommonRequirements(list: List<Requirement>) {
        if (commonRequirements == null) {
            commonRequirements = HashSet()
        }

        if (list.isNotEmpty()) {
            // `addAll` keeps existing equal elements, so adding a requirement again does not
            // replace its stored value.
            commonRequirements!!.addAll(list)
        }
    }

}
