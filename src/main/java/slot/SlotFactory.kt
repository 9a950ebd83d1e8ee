package slot

import ru.tinkoff.decoro.slots.SlotValidatorSet
import ru.tinkoff.decoro.slots.SlotValidators

/**
 * The validators of a digit input slot.
 */
fun create(options: SlotOptions): SlotValidatorSet = SlotValidatorSet.setOf(SlotValidators.DigitValidator())
