/*
 * Stand-in for Minecraft's LivingEntity: health, attributes taken from the type's defaults, item
 * use, the main-hand and worn items, effects, and the body and head rotations, limb swing and hurt
 * time that renderers read.
 */
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private float health;
    private boolean usingItem;
    private ItemStack mainHand = ItemStack.EMPTY;
    private final java.util.Map<EquipmentSlot, ItemStack> worn = new java.util.EnumMap<>(EquipmentSlot.class);
    private final List<MobEffectInstance> effects = new ArrayList<>();
    private boolean baby;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    public int hurtTime;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;

    public LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier defaults = DefaultAttributes.hasSupplier(type) ? DefaultAttributes.getSupplier(type) : null;
        // Every attribute in Attributes.ALL gets an instance, falling back to the attribute's own
        // default, so getAttribute never returns null for one of them; Minecraft gives an entity
        // only the attributes in its type's supplier and null for the rest.
        for (Holder<Attribute> attribute : Attributes.ALL) {
            double base = defaults != null && defaults.hasAttribute(attribute)
                    ? defaults.getBaseValue(attribute) : attribute.value().getDefaultValue();
            attributes.put(attribute, new AttributeInstance(attribute, base));
        }
        this.health = getMaxHealth();
    }

    @Override
    @SuppressWarnings("unchecked")
    public EntityType<? extends LivingEntity> getType() {
        return (EntityType<? extends LivingEntity>) super.getType();
    }

    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0.0F, Math.min(getMaxHealth(), health)); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    @Override public boolean isAlive() { return super.isAlive() && health > 0.0F; }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.get(attribute); }
    public double getAttributeValue(Holder<Attribute> attribute) {
        AttributeInstance instance = attributes.get(attribute);
        return instance == null ? 0.0D : instance.getValue();
    }

    public boolean isUsingItem() { return usingItem; }
    public void startUsingItem() { usingItem = true; }
    public void stopUsingItem() { usingItem = false; }

    public boolean isBaby() { return baby; }
    /**
     * Always 0 here, whereas Minecraft interpolates the swing progress between ticks, so renderers
     * see no arm swing from this stub.
     */
    public float getAttackAnim(float partialTick) { return 0.0F; }
    public Collection<MobEffectInstance> getActiveEffects() { return effects; }

    public ItemStack getMainHandItem() { return mainHand; }
    public void setMainHandItem(ItemStack stack) { mainHand = stack == null ? ItemStack.EMPTY : stack; }
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? mainHand : worn.getOrDefault(slot, ItemStack.EMPTY);
    }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) setMainHandItem(stack);
        else worn.put(slot, stack == null ? ItemStack.EMPTY : stack);
    }
}
